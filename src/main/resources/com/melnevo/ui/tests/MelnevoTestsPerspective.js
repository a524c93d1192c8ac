/**
 * @fileoverview The tests perspective: the test-gap table of the path, for the changes since the baseline (a time
 * stamp in the hash argument "baseline", 0 by default), against the coverage of all partitions.
 */
goog.provide('ts.tests.MelnevoTestsPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.tests.MelnevoTestsPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Tests', (project, path, element, args) => UI.load(element, 'p/' + project +
		'/tga-table/' + path + '?allPartitions=true&baseline=' + (args['baseline'] || '0'), rows => rows.length === 0 ?
		'No test gaps.' :
		[UI.el('h2', null, 'Test gaps'), UI.table(['Element'].concat(rows[0]['metrics'].map(metric => metric['name'])),
			rows.map(row => [row['relativePath'] || path || project].concat(row['metrics'].map(metric =>
				UI.format(metric['value'])))))]));
};

goog.exportSymbol('ts.tests.MelnevoTestsPerspective.start', ts.tests.MelnevoTestsPerspective.start);
