package org.solmerio.engine.service.permissions.roles;

/**
 * A permission within the entire SolmeRio instance (not only one project). A
 * permission can be either set or not - set permissions are stored in a
 * {@link IRole} instance.
 */
public enum EGlobalPermission {

	/** Permissions to access administrative services of all projects. */
	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
			"Allow access to administrative services. Mostly affects debug services."),

	/**
	 * Permission to view and edit dashboards marked as admin. The edit
	 * permission of regular dashboards is granted by the project role.
	 */
	ADMIN_DASHBOARDS("Admin Dashboards",
			"Allow viewing and editing all dashboards including admin dashboards."),

	/** Allows a data backup of global data. */
	BACKUP("Backup Global Data",
			"Allow backup of global data like users, groups and permissions."),

	/**
	 * Permission to create new projects. The user who created the project is
	 * automatically granted the project administrator role upon creation for
	 * this project.
	 */
	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. The creator has the project administrator role for the project upon creation."),

	/**
	 * Permission to create new users. The user who created the user is
	 * automatically granted the "owner" role upon creation for this user.
	 */
	CREATE_USERS("Create Users",
			"Allow creation of users. The creator has the owner role for the user upon creation."),

	/**
	 * Permission to create new groups. The user who created the group is
	 * automatically granted the "owner" role upon creation for this group.
	 */
	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. The creator has the owner role for the group upon creation."),

	/**
	 * Permission to create new analysis profiles. The user who created the
	 * profile is automatically granted the "owner" role upon creation for this
	 * analysis profile.
	 */
	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
			"Allow creation of analysis profiles. The creator has the owner role for the analysis profile upon creation."),

	/** Permission to create new metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS(
			"Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. The creator has the owner role for the metric threshold configuration upon creation."),

	/**
	 * Permission to create new external tool accounts. The user who created the
	 * account is automatically granted the "owner" role upon creation for this
	 * account.
	 */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create System Accounts",
			"Allow creation of new system accounts for repository connectors, issue trackers etc.. "
					+ "The creator has the owner role for the account upon creation."),

	/** Permission to add/delete or modify metrics in the external schema. */
	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema",
			"Allow editing the external metrics schema."),

	/** Permission to add/delete or modify findings in the external schema. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema",
			"Allow editing external findings and finding groups."),

	/** Permission to modify global notification settings. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings",
			"Allow editing global notification settings."),

	/**
	 * Permission to change the server options.
	 */
	EDIT_SERVER_OPTIONS("Edit Server Options",
			"Allow editing server options via the settings page of the admin perspective."),

	/** Permission to assign global roles to users or groups. */
	EDIT_GLOBAL_ROLES("Assign Global Roles",
			"Allow assigning global roles to users or groups."),

	/** Permission to edit the permissions of existing roles. */
	EDIT_ROLES("Edit Roles",
			"Allow editing the permissions of global- and project roles. Note that a role edit affects all role assignments of that role."),

	/** Permission to view the server status on the system perspective. */
	VIEW_SYSTEM_STATUS("View System Status",
			"Allow viewing the system status via the system perspective.");

	/** The name which is presented to a user in the UI. */
	public final String readableName;

	/** A readable description of the permission. Shown in the UI. */
	public final String description;

	/** Creates the enum constant. */
	private EGlobalPermission(String readableName, String description) {
		// Readable name and description are fixed per constant and shown in the UI as given. The
		// owner and project administrator grants mentioned in several descriptions are not
		// performed here; this enum holds no logic. Roles keep these constants in sets, and
		// RoleBase is Serializable. Java serialization writes enum constants by name, not by
		// position. Reordering or inserting constants therefore keeps older serialized roles
		// readable, but renaming or removing a constant does not. The readable name of
		// CREATE_EXTERNAL_TOOL_ACCOUNTS uses the same "system account" wording as
		// EBasicPermissionScope.
		this.readableName = readableName;
		this.description = description;
	}

}
