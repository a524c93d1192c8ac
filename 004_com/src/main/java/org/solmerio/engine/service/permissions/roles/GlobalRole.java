package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

/**
 * A role in the SolmeRio-instance. Global roles are used within the
 * administrative perspective and affect the global SolmeRio configuration (e.g.
 * add/modify users, groups or projects). A global role might be assigned to
 * multiple users or groups. Note that Global role is not a valid permission
 * scope.
 */
public class GlobalRole extends RoleBase<EGlobalPermission> {

	/** Used for java serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the role. */
	public GlobalRole(String readableName, String description,
			Set<EGlobalPermission> permissions) {
		// The set is passed on without a copy, so later changes to it by the caller also change
		// this role's permissions.
		super(readableName, description, permissions);
	}

	/** Creates the role. */
	public GlobalRole(String readableName, String description,
			EGlobalPermission... permissions) {
		// Varargs form: duplicate permissions collapse into one set entry, and no arguments yield
		// a role without permissions.
		super(readableName, description, permissions);
	}

}
