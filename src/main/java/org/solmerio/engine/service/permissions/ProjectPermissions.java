package org.solmerio.engine.service.permissions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;

/** The project permissions of a user: those on all projects and those by project (id or alias). */
/* package */ class ProjectPermissions {

	/** The permissions on all projects. */
	private final Set<EProjectPermission> globalProjectPermissions;

	/** The permissions by project id or alias. */
	private final Map<String, Set<EProjectPermission>> projectPermissionsByProject;

	/** Constructor over the set and map that hold the permissions (filled by this object). */
	/* package */ ProjectPermissions(Set<EProjectPermission> globalProjectPermissions,
			Map<String, Set<EProjectPermission>> projectPermissionsByProject) {
		this.globalProjectPermissions = globalProjectPermissions;
		this.projectPermissionsByProject = projectPermissionsByProject;
	}

	/** Adds the permissions of the role on all projects. */
	public void addGlobalProjectPermissions(ProjectRole role) {
		globalProjectPermissions.addAll(role.getPermissions());
	}

	/** Adds the permissions of the role on the project with the given id or alias. */
	public void addProjectPermission(String projectIdOrAlias, ProjectRole role) {
		projectPermissionsByProject.computeIfAbsent(projectIdOrAlias, key -> new HashSet<>())
				.addAll(role.getPermissions());
	}

	/** Returns whether the permission is granted on all projects or on any one project. */
	public boolean hasAnyProjectPermission(EProjectPermission permission) {
		return globalProjectPermissions.contains(permission) || projectPermissionsByProject.values().stream()
				.anyMatch(permissions -> permissions.contains(permission));
	}
}
