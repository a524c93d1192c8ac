/*
 * Binds the admin page to EMelnevoPerspective.ADMIN, requires the admin-perspective permission,
 * and supplies the message text for a missing permission.
 */
package com.melnevo.ui.admin;

import com.melnevo.ui.EMelnevoPerspective;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Admin perspective.
 * 
 */
@ASolmeRioServiceDoc(description = "Displays the admin perspective.")
public class MelnevoAdminPerspective extends PerspectiveWithPermissionBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.ADMIN;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasPermissions() {
		// This is the same permission method that EMelnevoPerspective.ADMIN passes as its
		// visibility check.
		return info.getPermissions().mayAccessAdminPerspective();
	}

	/** {@inheritDoc} */
	@Override
	protected String getPermissionMissingMessage() {
		return "Forbidden: Only accessible for administrators.";
	}

}
