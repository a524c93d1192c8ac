/**
 * @fileoverview The metrics perspective: the metrics of the path and of its children, and their history.
 */
goog.provide('ts.metrics.MelnevoMetricsPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.metrics.MelnevoMetricsPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Metrics', (project, path, element) => UI.call('p/' + project + '/metric-schema').then(
		schema => {
			const names = schema['entries'].map(entry => entry['name']);
			const prefix = path ? path.replace(/\/?$/, '/') : '';
			UI.load(element, 'p/' + project + '/metrics/' + path, metrics => [UI.el('h2', null, 'Metrics'),
				UI.table(['Element'].concat(names), [[path || project].concat(metrics['values'].map(UI.format))].concat(
					Object.keys(metrics['childMetrics']).map(child => [UI.el('a', {'href': UI.link('metrics.html', '',
						project, prefix + child)}, child)].concat(metrics['childMetrics'][child].map(UI.format)))))]);
			UI.load(element, 'p/' + project + '/metric-history/' + path, history => [UI.el('h2', null, 'History'),
				UI.table(['Time'].concat(names), history.map(entry => [UI.formatTime(entry['timestamp'])].concat(
					entry['values'].map(UI.format))))]);
		}, error => UI.showError(element, error)));
};

goog.exportSymbol('ts.metrics.MelnevoMetricsPerspective.start', ts.metrics.MelnevoMetricsPerspective.start);
