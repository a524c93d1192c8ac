/*
 * The page of the findings perspective. It subclasses MelnevoPerspectiveBase and overrides only
 * the method that names its perspective type.
 */
package com.melnevo.ui.findings;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the findings perspective. */
@ASolmeRioServiceDoc(description = "Displays the findings perspective.")
public class MelnevoFindingsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// A fixed constant, so every instance reports the findings perspective.
		return EMelnevoPerspective.FINDINGS;
	}
}
