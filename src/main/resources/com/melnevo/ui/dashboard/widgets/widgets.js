/**
 * @fileoverview The widgets of a dashboard (the "widgets" of its descriptor JSON), each with the values of its
 * parameters.
 */
goog.provide('ts.dashboard.widgets.Widgets');

goog.require('ts.commons.UI');

/**
 * Creates a table of the widgets of the dashboard: its type and the values of its parameters.
 * @param {?} dashboard The dashboard descriptor.
 * @return {!Element}
 */
ts.dashboard.widgets.Widgets.table = function(dashboard) {
	const UI = ts.commons.UI;
	const widgets = /** @type {!Array<?>} */ (JSON.parse(dashboard['descriptorJSON'] || '{}')['widgets'] || []);
	if (widgets.length === 0) {
		return UI.el('p', null, 'No widgets.');
	}
	return UI.table(['Widget', 'Parameters'], widgets.map(widget => [widget['widget-id'] || widget['type'],
		UI.el('ul', null, Object.keys(widget).filter(name => name !== 'widget-id' && name !== 'type').map(name =>
			UI.el('li', null, name + ': ' + UI.format(widget[name] && widget[name]['value'] !== undefined ?
				widget[name]['value'] : widget[name]))))]));
};
