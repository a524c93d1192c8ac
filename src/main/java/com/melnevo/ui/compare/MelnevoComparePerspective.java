/*
 * The page of the compare perspective. It subclasses MelnevoPerspectiveBase and overrides only the
 * method that names its perspective type.
 */
package com.melnevo.ui.compare;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the compare perspective. */
@ASolmeRioServiceDoc(description = "Displays the compare perspective.")
public class MelnevoComparePerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// A fixed constant, so every instance reports the compare perspective.
		return EMelnevoPerspective.COMPARE;
	}
}
