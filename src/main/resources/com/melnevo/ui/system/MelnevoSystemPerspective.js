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
	UI.load(content, 'scheduler/', status => [UI.el('h2', null, 'Execution'), UI.propertyTable(status)]);
	UI.load(content, 'system-info', info => [UI.el('h2', null, 'System'), UI.propertyTable(info)]);
};

goog.exportSymbol('ts.system.MelnevoSystemPerspective.start', ts.system.MelnevoSystemPerspective.start);
