/*
 * Permissions that a project role grants within a single project, each with a display name and
 * description.
 */
package org.solmerio.engine.service.permissions.roles;

/**
 * Permissions for project scope.
 */
public enum EProjectPermission {

	VIEW("View Project", "View the project in project-specific perspectives."),

	/**
	 * Holding this on any single project unlocks CONFIGURE_PROJECTS in UserPermissionsProvider.
	 */
	EDIT("Edit Project", "Edit the project configuration and pause/start the project analysis."),

	DELETE("Delete Project", "Delete the project."),

	EDIT_BASELINES("Edit Baselines", "Create, edit and delete baselines for the project."),

	EDIT_TASKS("Edit Tasks", "Create, edit and delete tasks for the project."),

	EDIT_BLACKLIST("Edit Blacklist", "Blacklist and un-blacklist findings."),

	EDIT_ARCHITECTURES("Edit Architectures", "Create, edit and delete architectures for the project."),

	EDIT_ISSUE_METRICS("Edit Issue Metrics", "Edit issue metrics of the project."),

	EXTERNAL_UPLOADS("Perform External Uploads", "Perform external uploads to the project."),

	TRIGGER_COMMIT_HOOK("Trigger Commit Hook",
			"Trigger scheduling a repository update trigger on a commit hook for a repository of the project."),

	BACKUP_DATA("Backup Project Data", "Create backups of project data."),

	/**
	 * Shares its constant name with EGlobalPermission.EDIT_ROLES, but is a separate enum value
	 * that only covers role assignments within one project.
	 */
	EDIT_ROLES("Assign Roles",
			"Edit role assignments of the project to grant a set of permissions to other users or group members "
					+ "within the project."),

	EDIT_PROJECT_OPTION("Edit Project Options", "Edit project options."),

	VIEW_ALL_USER_DATA("View All User Data",
			"View data from other users in the project in case the data privacy option is enabled.");

	public final String readableName;
	public final String description;

	private EProjectPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}
}
