/*
 * The page of the reviews perspective. It subclasses MelnevoPerspectiveBase and overrides only the
 * method that names its perspective type.
 */
package com.melnevo.ui.reviews;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the reviews perspective. */
@ASolmeRioServiceDoc(description = "Displays the reviews perspective.")
public class MelnevoReviewsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// A fixed constant, so every instance reports the reviews perspective.
		return EMelnevoPerspective.REVIEWS;
	}
}
