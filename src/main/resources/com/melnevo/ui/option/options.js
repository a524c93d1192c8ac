/** @fileoverview The options of the current user, from the perspective context. */
goog.provide('ts.option.Options');

/**
 * Returns the value of the user option (e.g. "dashboard.default"), or an empty object where it is not set.
 * @param {?} context The perspective context.
 * @param {string} name
 * @return {?}
 */
ts.option.Options.get = function(context, name) {
	return (context['userOptions'] || {})[name] || {};
};
