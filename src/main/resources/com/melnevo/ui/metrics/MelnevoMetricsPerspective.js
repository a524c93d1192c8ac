/**
 * @fileoverview The metrics perspective: the metrics of the path and of its children, and their history (a chart of the
 * numeric ones and a table).
 */
goog.provide('ts.metrics.MelnevoMetricsPerspective');

goog.require('ts.charts.Charts');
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
			const metrics = UI.el('div');
			const history = UI.el('div');
			UI.append(element, [UI.el('h2', null, 'Metrics'), metrics, UI.el('h2', null, 'History'), history]);
			UI.load(metrics, 'p/' + project + '/metrics/' + path, values => UI.table(['Element'].concat(names),
				[[path || project].concat(values['values'].map(UI.format))].concat(Object.keys(values['childMetrics']).map(
					child => [UI.el('a', {'href': UI.link('metrics.html', '', project, prefix + child)}, child)].concat(
						values['childMetrics'][child].map(UI.format))))));
			UI.load(history, 'p/' + project + '/metric-history/' + path, points => {
				ts.charts.Charts.timeLines(history, schema['entries'].map((entry, i) => ({label: entry['name'], data:
					points.map(point => [point['timestamp'], point['values'][i]])})).filter((series, i) =>
					schema['entries'][i]['valueType'] === 'NUMERIC'));
				return UI.table(['Time'].concat(names), points.map(point => [UI.formatTime(point['timestamp'])].concat(
					point['values'].map(UI.format))));
			});
		}, error => UI.showError(element, error)));
};

goog.exportSymbol('ts.metrics.MelnevoMetricsPerspective.start', ts.metrics.MelnevoMetricsPerspective.start);
