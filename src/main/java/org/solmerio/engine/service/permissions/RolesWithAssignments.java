package org.solmerio.engine.service.permissions;

import java.util.Set;

import org.solmerio.engine.service.permissions.roles.IRole;

/** The roles with the corresponding assignments. */
public final class RolesWithAssignments {

	/** The roles (declared without a bound, so JSON writes each role by its own class). */
	public final Set<?> roles;

	/** The user assignments. */
	public final Set<RoleAssignmentWithGlobalInfo> roleAssignments;

	/** C'tor. */
	public RolesWithAssignments(Set<? extends IRole<?>> rolesFromSchema,
			Set<RoleAssignmentWithGlobalInfo> roleAssignments) {
		// Both sets are kept by reference, so later changes to the caller's sets show through
		// here.
		this.roles = rolesFromSchema;
		this.roleAssignments = roleAssignments;
	}

}
