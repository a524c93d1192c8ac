/*
 * A role holding global permissions. RoleBase keeps the name, description and permission set. The
 * two constructors take either a ready set or a varargs list of permissions.
 */
package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * A global role containing global permissions.
 */
@ExportToJavaScript
public class GlobalRole extends RoleBase<EGlobalPermission> {

	private static final long serialVersionUID = 1L;

	public GlobalRole(String readableName, String description, Set<EGlobalPermission> permissions) {
		super(readableName, description, permissions);
	}

	public GlobalRole(String readableName, String description, EGlobalPermission... permissions) {
		super(readableName, description, permissions);
	}

}
