/**
 * @fileoverview The dashboard perspective: the states of the projects, the dashboards that the user may read and
 * the widgets of the chosen one (its qualified name in the hash, else the user's default dashboard) with their
 * parameters.
 */
goog.provide('ts.dashboard.MelnevoDashboardPerspective');

goog.require('ts.commons.UI');
goog.require('ts.dashboard.widgets.Widgets');
goog.require('ts.option.Options');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.dashboard.MelnevoDashboardPerspective.start = function(context) {
	const UI = ts.commons.UI;
	const content = UI.page(context, 'Dashboard');
	const dashboard = UI.el('div');
	const states = context['projectStates'] || {};
	UI.append(content, [UI.el('h2', null, 'Projects'), UI.table(['Project', 'State'],
		Object.keys(states).map(id => [UI.el('a', {'href': UI.link('findings.html', '', id)}, id),
			UI.format(states[id])])), UI.el('h2', null, 'Dashboards'), dashboard]);
	UI.call('dashboards?detail=true').then(dashboards => {
		const shown = window.location.hash ? UI.parseHash().view + '/' + UI.parseHash().project :
			ts.option.Options.get(context, 'dashboard.default')['dashboardName'];
		UI.replace(dashboard, UI.table(['Dashboard', 'Owner', 'Comment'], dashboards.map(descriptor => [
			UI.el('a', {'href': '#' + descriptor['owner'] + '/' + descriptor['name']}, descriptor['name']),
			descriptor['owner'], descriptor['comment']])));
		dashboards.filter(descriptor => descriptor['owner'] + '/' + descriptor['name'] === shown).forEach(descriptor =>
			UI.append(dashboard, [UI.el('h2', null, descriptor['name']), ts.dashboard.widgets.Widgets.table(descriptor)]));
	}, error => UI.showError(dashboard, error));
	window.addEventListener('hashchange', () => window.location.reload());
};

goog.exportSymbol('ts.dashboard.MelnevoDashboardPerspective.start', ts.dashboard.MelnevoDashboardPerspective.start);
