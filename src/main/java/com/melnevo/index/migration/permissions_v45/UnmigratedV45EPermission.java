package com.melnevo.index.migration.permissions_v45;

/**
 * This is an outdated, deprecated version of EPermission to be used by the migration
 * script!
 * <p>
 * Contains all permission required for users to access server resources.
 *
 */
public enum UnmigratedV45EPermission {

	/** The permission to view the dashboard of a project. */
	VIEW(true),

	/** The permission to create and manage baselines in a project. */
	BASELINE(true),

	/** The permission to edit tasks in a project. */
	EDIT_TASKS(true),

	/**
	 * The permission to make an upload to a project. Without this permission no new
	 * uploads of the project can be imported into Melnevo.
	 */
	UPLOAD(true),

	/** The administrator permission. */
	ADMIN(false),

	/** The permission to view the system status. */
	VIEW_SYSTEM_STATUS(false),

	/** The permission to configure projects. */
	CONFIGURE_PROJECTS(false),

	/** The permission to trigger commit hooks. */
	COMMIT_HOOK(false);

	/** True if this is a project-specific setting. */
	private final boolean projectSpecific;

	/** Constructor. */
	UnmigratedV45EPermission(boolean projectSpecific) {
		this.projectSpecific = projectSpecific;
	}

	/** True if this is a project-specific setting. */
	public boolean isProjectSpecific() {
		return projectSpecific;
	}

}
