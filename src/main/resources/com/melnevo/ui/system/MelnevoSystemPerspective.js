/**
 * @fileoverview The system perspective: the information on the server, the state of the execution (workers and
 * jobs) and the logs to download.
 */
goog.provide('ts.system.MelnevoSystemPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.system.MelnevoSystemPerspective.start = function(context) {
	const UI = ts.commons.UI;
	const content = UI.page(context, 'System');
	UI.append(content, [UI.el('h2', null, 'Logs'), UI.el('ul', null, ['service-log', 'worker-log', 'event-log'].map(
		log => UI.el('li', null, UI.el('a', {'href': log}, log))))]);
	const execution = UI.el('div');
	const system = UI.el('div');
	UI.append(content, [UI.el('h2', null, 'Execution'), execution, UI.el('h2', null, 'System'), system]);
	UI.load(execution, 'scheduler/', UI.propertyTable);
	UI.load(system, 'system-info', UI.propertyTable);
};

goog.exportSymbol('ts.system.MelnevoSystemPerspective.start', ts.system.MelnevoSystemPerspective.start);
