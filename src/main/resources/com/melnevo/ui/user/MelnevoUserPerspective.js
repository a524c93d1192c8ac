/** @fileoverview The user perspective: the data of the user named in the hash (or the current user). */
goog.provide('ts.user.MelnevoUserPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.user.MelnevoUserPerspective.start = function(context) {
	const UI = ts.commons.UI;
	const content = UI.page(context, 'User');
	const name = UI.parseHash().view || context['currentUser']['username'];
	UI.load(content, 'users/' + encodeURIComponent(name), user => [UI.el('h2', null, name), UI.table(['Name', 'Value'],
		['username', 'firstName', 'lastName', 'emailAddress', 'groupIds', 'aliases'].map(key => [key,
			UI.format(user[key])]))]);
};

goog.exportSymbol('ts.user.MelnevoUserPerspective.start', ts.user.MelnevoUserPerspective.start);
