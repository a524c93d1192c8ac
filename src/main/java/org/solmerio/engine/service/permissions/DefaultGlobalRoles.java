package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Defines the default {@link GlobalRole} in the SolmeRio service */
public class DefaultGlobalRoles {

	/** Name of the instance admin role. */
	public static final String INSTANCE_ADMIN_ROLE_NAME = "Instance Admin";

	/** The instance admin role includes all available global permissions. */
	public static final GlobalRole INSTANCE_ADMIN = new GlobalRole(INSTANCE_ADMIN_ROLE_NAME,
			"The instance admin has all global permissions.", CollectionUtils.asHashSet(EGlobalPermission.values()));

	/** Role which allows creating projects and config objects */
	public static final GlobalRole PROJECT_CREATOR = new GlobalRole("Project Creator",
			"The project creator role allows creating new projects, analysis profiles and metric threshold configurations.",
			EGlobalPermission.CREATE_PROJECTS, EGlobalPermission.CREATE_ANALYSIS_PROFILES,
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);

	/** Role which allows managing users */
	public static final GlobalRole USER_MANAGER = new GlobalRole("User Manager",
			"The user manager allows creating users and groups.", EGlobalPermission.CREATE_USERS,
			EGlobalPermission.CREATE_GROUPS);

	/** Array with all changeable global roles */
	public static final GlobalRole[] CHANGEABLE_GLOBAL_ROLES = { PROJECT_CREATOR, USER_MANAGER };
}
