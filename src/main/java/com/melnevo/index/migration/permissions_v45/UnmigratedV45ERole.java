package com.melnevo.index.migration.permissions_v45;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This is an outdated, deprecated version of ERole to be returned from the index based on
 * V45 to be used by the migration script!
 */
public enum UnmigratedV45ERole {

	/** Developer role (can view a project). */
	DEVELOPER("Developer", "Developers may view a project.", UnmigratedV45EPermission.VIEW),

	/**
	 * Developer role with additional rights needed to perform management, e.g., editing
	 * tasks, creating baselines, for a project.
	 */
	PROJECT_LEAD("Project Lead", "Project leads may view a project, create baselines and manage tasks.", UnmigratedV45EPermission.VIEW,
			UnmigratedV45EPermission.BASELINE, UnmigratedV45EPermission.EDIT_TASKS),

	/**
	 * Allows to only upload external analysis data and trigger commit hooks, but no other
	 * permissions.
	 */
	BUILD("Build",
			"Build permissions allow to upload external analysis data and trigger information on commit hooks, but no other actions.",
			UnmigratedV45EPermission.UPLOAD, UnmigratedV45EPermission.COMMIT_HOOK),

	/**
	 * Role with the rights of project leads plus configuring projects and viewing the
	 * system status.
	 */
	PROJECT_ADMIN("Project Administrator",
			"Project administrators have the permissions of project leads and may additionally configure projects and view the system status.",
			UnmigratedV45EPermission.VIEW, UnmigratedV45EPermission.BASELINE, UnmigratedV45EPermission.EDIT_TASKS,
			UnmigratedV45EPermission.CONFIGURE_PROJECTS, UnmigratedV45EPermission.VIEW_SYSTEM_STATUS),

	/** Admin role with all rights available on the server. */
	ADMIN("Administrator", "Administrators may access any project and change global system settings.",
			UnmigratedV45EPermission.values());

	/** The set of permissions. */
	private final UnmigratedV45EPermission[] permissions;

	/** The name of the role */
	private final String name;

	/** The human readable description of the role */
	private final String description;

	/** Constructor. */
	UnmigratedV45ERole(String name, String description, UnmigratedV45EPermission... permissions) {
		this.name = name;
		this.description = description;
		this.permissions = permissions;
	}

	/** Returns the set of permissions. */
	public UnmigratedV45EPermission[] getPermissions() {
		return CollectionUtils.copyArray(permissions);
	}

	/** Returns the name of the role */
	public String getName() {
		return name;
	}

	/** Returns the human readable description of the role */
	public String getDescription() {
		return description;
	}
}
