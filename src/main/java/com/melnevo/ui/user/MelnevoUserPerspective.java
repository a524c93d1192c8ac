/*
 * Defines the user perspective page on the shared perspective base.
 */
package com.melnevo.ui.user;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The page of the user perspective. */
@ASolmeRioServiceDoc(description = "Displays the user perspective.")
public class MelnevoUserPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// Returning USER here is all that sets this page's type apart from the others.
		return EMelnevoPerspective.USER;
	}
}
