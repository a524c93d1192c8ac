/** @fileoverview The permissions of the current user, from the permission summary of the perspective context. */
goog.provide('ts.permission.Permission');

/**
 * Returns whether the user has the global permission (an EGlobalPermission name) or the configuration feature (an
 * EConfigurationFeature name).
 * @param {?} context The perspective context.
 * @param {string} permission
 * @return {boolean}
 */
ts.permission.Permission.has = function(context, permission) {
	const summary = context['permissionSummary'] || {};
	return (summary['globalPermissions'] || []).concat(summary['configurationFeatures'] || []).indexOf(permission) >= 0;
};
