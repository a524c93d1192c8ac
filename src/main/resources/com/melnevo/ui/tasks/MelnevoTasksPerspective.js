/** @fileoverview The tasks perspective: the tasks of the project. */
goog.provide('ts.tasks.MelnevoTasksPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.tasks.MelnevoTasksPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Tasks', (project, path, element) => UI.load(element, 'p/' + project + '/tasks?detail=true',
		tasks => tasks.length === 0 ? 'No tasks.' : UI.table(['Id', 'Subject', 'Status', 'Resolution', 'Assignees',
			'Findings'], tasks.map(task => [task['id'], task['subject'], task['status'], task['resolution'],
			task['assignee'], (task['findings'] || []).length]))));
};

goog.exportSymbol('ts.tasks.MelnevoTasksPerspective.start', ts.tasks.MelnevoTasksPerspective.start);
