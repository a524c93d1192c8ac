/*
 * The page of the issues perspective. It subclasses MelnevoPerspectiveBase and overrides only the
 * method that names its perspective type.
 */
package com.melnevo.ui.issues;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the issues perspective. */
@ASolmeRioServiceDoc(description = "Displays the issues perspective.")
public class MelnevoIssuesPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// A fixed constant, so every instance reports the issues perspective.
		return EMelnevoPerspective.ISSUES;
	}
}
