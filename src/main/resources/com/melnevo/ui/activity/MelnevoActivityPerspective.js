/** @fileoverview The activity perspective: the commits of the project, newest first. */
goog.provide('ts.activity.MelnevoActivityPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.activity.MelnevoActivityPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Activity', (project, path, element) => UI.load(element, 'p/' + project +
		'/repository-log-list/' + path, commits => UI.table(['Time', 'Revision', 'Author', 'Message', 'Added',
		'Changed', 'Deleted'], commits.map(commit => [UI.formatTime(commit['commit']['timestamp']), commit['revision'],
		commit['author'], commit['message'], commit['numAddedFiles'], commit['numChangedFiles'],
		commit['numDeletedFiles']]))));
};

goog.exportSymbol('ts.activity.MelnevoActivityPerspective.start', ts.activity.MelnevoActivityPerspective.start);
