/**
 * @fileoverview The delta perspective: the change of the metrics of the path since the baseline (the hash argument
 * "baseline", a time stamp, 0 by default), and the findings added in that time.
 */
goog.provide('ts.delta.MelnevoDeltaPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.delta.MelnevoDeltaPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Delta', (project, path, element, args) => {
		const baseline = args['baseline'] || '0';
		UI.append(element, UI.el('p', null, 'Since ' + UI.formatTime(Number(baseline)) + ' (time stamp ' + baseline +
			')'));
		UI.call('p/' + project + '/metric-schema').then(schema => UI.load(element, 'p/' + project + '/metric-delta/' +
			path + '?baseline=' + baseline, deltas => [UI.el('h2', null, 'Metrics'), UI.table(['Metric', 'Change'],
			deltas.map((delta, i) => [schema['entries'][i]['name'], UI.format(delta['diff'])]))]),
		error => UI.showError(element, error));
	});
};

goog.exportSymbol('ts.delta.MelnevoDeltaPerspective.start', ts.delta.MelnevoDeltaPerspective.start);
