package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

/**
 * A role within the permission system for a project. Project roles are used
 * within the project perspective and are bound to a certain project. Project
 * roles can be assigned to multiple resources within the project. Note that
 * project role is not a valid permission scope.
 */
public class ProjectRole extends RoleBase<EProjectPermission> {

	/** Used for java serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the role. */
	public ProjectRole(String readableName, String description,
			Set<EProjectPermission> permissions) {
		// The set is passed on without a copy, so later changes to it by the caller also change
		// this role's permissions.
		super(readableName, description, permissions);
	}

	/** Creates the role. */
	public ProjectRole(String readableName, String description,
			EProjectPermission... permissions) {
		// Varargs form: duplicate permissions collapse into one set entry, and no arguments yield
		// a role without permissions.
		super(readableName, description, permissions);
	}

}
