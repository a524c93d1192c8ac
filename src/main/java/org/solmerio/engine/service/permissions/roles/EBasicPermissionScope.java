package org.solmerio.engine.service.permissions.roles;

/** Represents the scope of basic permissions. */
public enum EBasicPermissionScope {

	/**
	 * Each scope pairs a lower-case display noun with the global permission that allows creating
	 * objects in it. Every CREATE_* permission except CREATE_PROJECTS is used here.
	 */
	USERS("user", EGlobalPermission.CREATE_USERS),
	GROUPS("group", EGlobalPermission.CREATE_GROUPS),
	ANALYSIS_PROFILES("analysis profile", EGlobalPermission.CREATE_ANALYSIS_PROFILES),
	METRIC_THRESHOLD_CONFIGURATIONS("metric threshold configuration",
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS),
	EXTERNAL_TOOL_ACCOUNTS("external credentials", EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS);

	public final String readableName;
	
	/**
	 * The {@link EGlobalPermission} which is used to determine if a user can create objects in this scope. The
	 * creator of new objects in this scope always has the owner role for the new object.
	 * 
	 * @see EGlobalPermission#CREATE_USERS
	 * @see EGlobalPermission#CREATE_GROUPS
	 * @see EGlobalPermission#CREATE_ANALYSIS_PROFILES
	 * @see EGlobalPermission#CREATE_METRIC_THRESHOLD_CONFIGURATIONS
	 * @see EGlobalPermission#CREATE_EXTERNAL_TOOL_ACCOUNTS
	 */
	public final EGlobalPermission createPermission;

	/**
	 * Both values are fixed per constant and are final.
	 */
	private EBasicPermissionScope(String readableName, EGlobalPermission createPermission) {
		this.readableName = readableName;
		this.createPermission = createPermission;
	}
}
