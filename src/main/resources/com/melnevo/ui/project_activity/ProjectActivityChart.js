/** @fileoverview The project activity chart: the commit activity of the project. */
goog.provide('ts.project_activity.ProjectActivityChart');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.project_activity.ProjectActivityChart.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Project activity', (project, path, element) => UI.load(element, 'p/' + project +
		'/repository-activity-summary', summary => [UI.propertyTable({'Commits in the last 24 hours':
		summary['commitsLast24Hours'], 'Commits in the last 7 days': summary['commitsLast7Days'],
		'Commits in the last 30 days': summary['commitsLast30Days'], 'Commits': summary['commitsOverall'],
		'First commit': UI.formatTime(summary['firstCommit']), 'Most recent commit':
		UI.formatTime(summary['mostRecentCommit'])}), UI.el('h2', null, 'Repositories'), UI.table(['Repository',
		'First revision', 'Most recent revision'], summary['repositoriesDetails'].map(repository => [
		repository['repository'], repository['firstRevision'], repository['mostRecentRevision']]))]));
};

goog.exportSymbol('ts.project_activity.ProjectActivityChart.start', ts.project_activity.ProjectActivityChart.start);
