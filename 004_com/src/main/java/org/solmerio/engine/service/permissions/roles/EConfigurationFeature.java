package org.solmerio.engine.service.permissions.roles;

/** Features which might change the overall SolmeRio configuration. */
public enum EConfigurationFeature {
	/** Permission to configure projects. */
	CONFIGURE_PROJECTS,

	/**
	 * Permission to create, update or delete analysis profiles within their
	 * assigned scope.
	 */
	CONFIGURE_ANALYSIS_PROFILES,

	/**
	 * Permission to create, update or delete metric threshold configurations
	 * within their assigned scope.
	 */
	CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS,

	/**
	 * Permission to create or delete users and manage the user and group
	 * meta-data.
	 */
	CONFIGURE_USERS,

	/** Permission to create or delete groups and manage their meta-data. */
	CONFIGURE_GROUPS;

}
