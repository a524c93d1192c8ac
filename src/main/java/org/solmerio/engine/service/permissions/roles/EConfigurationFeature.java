package org.solmerio.engine.service.permissions.roles;

/**
 * The available configuration features in the UI.
 * 
 * @see org.solmerio.engine.service.permissions.UserPermissionsProvider
 */
public enum EConfigurationFeature {
	/**
	 * UserPermissionsProvider sets each feature from a global create permission or from edit
	 * rights in the matching scope.
	 */
	CONFIGURE_PROJECTS, CONFIGURE_ANALYSIS_PROFILES,
	CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS, CONFIGURE_USERS, CONFIGURE_GROUPS, CONFIGURE_EXTERNAL_CREDENTIALS
}
