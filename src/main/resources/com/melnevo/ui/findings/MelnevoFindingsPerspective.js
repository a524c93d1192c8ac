/**
 * @fileoverview The findings perspective: the findings summary of the project, the tree map of the findings and the
 * findings below the path.
 */
goog.provide('ts.findings.MelnevoFindingsPerspective');

goog.require('ts.commons.UI');
goog.require('ts.treemap.TreeMap');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.findings.MelnevoFindingsPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Findings', (project, path, element) => {
		const summary = UI.el('div');
		const treemap = UI.el('div');
		const list = UI.el('div');
		UI.append(element, [summary, treemap, list]);
		UI.load(treemap, 'p/' + project + '/findings-treemap/' + path + '?width=800&height=300', answer => [
			UI.el('h2', null, 'Tree map'), ts.treemap.TreeMap.create(project, answer['treemap'])]);
		UI.load(summary, 'p/' + project + '/findings-summary', categories => [UI.el('h2', null, 'Summary'),
			UI.table(['Category', 'Group', 'Count'], [].concat(...categories.map(category => category['groupInfos'].map(
				group => [category['categoryName'], group['group'], group['typeIdInfos'].reduce((sum, info) =>
					sum + info['count'], 0)]))))]);
		UI.load(list, 'p/' + project + '/findings/' + path + '?recursive=true', findings => [
			UI.el('h2', null, 'Findings (' + findings.length + ')'), UI.findingsTable(project, findings)]);
	});
};

goog.exportSymbol('ts.findings.MelnevoFindingsPerspective.start', ts.findings.MelnevoFindingsPerspective.start);
