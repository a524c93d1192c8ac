/*
 * Permissions that apply across the whole server rather than to one project or object. Each has a
 * display name and a longer description.
 */
package org.solmerio.engine.service.permissions.roles;

/**
 * Permissions granted globally.
 */
public enum EGlobalPermission {

	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
			"Allow access to administrative services. Mostly affects debug services."),

	ADMIN_DASHBOARDS("Admin Dashboards", "Allow viewing and editing all dashboards including admin dashboards."),

	BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),

	/**
	 * UserPermissionsProvider grants CONFIGURE_PROJECTS to any holder of this permission.
	 */
	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. The creator has the project administrator role for the project upon creation."),

	/**
	 * This and the other CREATE_ constants below are the createPermission of a matching
	 * EBasicPermissionScope. Each one also unlocks the matching configuration feature in
	 * UserPermissionsProvider.
	 */
	CREATE_USERS("Create Users", "Allow creation of users. The creator has the owner role for the user upon creation."),

	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. The creator has the owner role for the group upon creation."),

	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
			"Allow creation of analysis profiles. The creator has the owner role for the analysis profile upon creation."),

	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. The creator has the owner role for the metric threshold configuration upon creation."),

	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Credentials",
			"Allow creation of new external credentials for repository connectors, issue trackers etc.. The creator has the owner role for the account upon creation."),

	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing the external metrics schema."),

	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema", "Allow editing external findings and finding groups."),

	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings",
			"Allow editing global notification settings."),

	EDIT_SERVER_OPTIONS("Edit Server Options",
			"Allow editing server options via the settings page of the admin perspective."),

	/**
	 * Controls who may assign global roles to subjects. EDIT_ROLES, by contrast, changes what a
	 * role contains.
	 */
	EDIT_GLOBAL_ROLES("Assign Global Roles",
			"Allow assigning global roles to users or groups."),

	/**
	 * A change made under this permission reaches every subject holding the edited role, since
	 * assignments refer to roles by name.
	 */
	EDIT_ROLES("Edit Roles",
			"Allow editing the permissions of global- and project roles. "
					+ "Note that a role edit affects all role assignments of that role."),

	VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the system status via the system perspective.");

	public final String readableName;
	public final String description;

	private EGlobalPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}
}
