/**
 * @fileoverview The projects perspective: the projects with their states, a re-analysis for each, and a form that
 * creates a project or edits one (its configuration as JSON, put to create-project; an edit re-analyzes the project
 * where its changes require it).
 */
goog.provide('ts.project.MelnevoProjectsPerspective');

goog.require('ts.commons.UI');
goog.require('ts.permission.Permission');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.project.MelnevoProjectsPerspective.start = function(context) {
	const UI = ts.commons.UI;
	const content = UI.page(context, 'Projects');
	const states = context['projectStates'] || {};
	const message = UI.el('p');
	const template = {'name': 'Project', 'id': 'project', 'analysisProfileName': 'Java (default)', 'connectors': [
		{'type': 'File System', 'options': {'Input directory': '/path', 'Included file names': '**/*.java'}}]};
	const form = UI.el('form', {'submit': event => {
		event.preventDefault();
		const configuration = JSON.parse(form['configuration'].value);
		const update = (context['projects'] || []).indexOf(configuration['id']) >= 0 ?
			'?only-config-update=true&reanalyze-if-required=true' : '';
		UI.call('create-project' + update, 'PUT', configuration).then(answer => {
			message.textContent = UI.format(answer);
		}, error => message.textContent = String(error));
	}}, UI.el('textarea', {'name': 'configuration', 'rows': 16, 'cols': 100}, JSON.stringify(template, null, 2)),
	UI.el('br'), UI.el('button', null, 'Save'), message);
	/** @param {string} id */
	const edit = id => UI.call('create-project/' + id).then(configuration => {
		form['configuration'].value = JSON.stringify(configuration, null, 2);
	}, error => message.textContent = String(error));
	/** @param {string} id */
	const reanalyze = id => UI.call('reanalyze-project/' + id).then(answer => message.textContent = UI.format(answer),
		error => message.textContent = String(error));
	UI.append(content, [UI.table(['Project', 'State', ''], (context['projects'] || []).map(id => [
		UI.el('a', {'href': UI.link('dashboard.html', '', id)}, id), UI.format(states[id]), [
			UI.el('button', {'click': () => edit(id)}, 'Edit'), ' ',
			UI.el('button', {'click': () => reanalyze(id)}, 'Re-analyze'), ' ',
			UI.el('a', {'href': 'project-configuration-export/' + id}, 'Export')]])),
	ts.permission.Permission.has(context, 'CONFIGURE_PROJECTS') ? [UI.el('h2', null, 'Create or edit a project'), form] :
		null]);
};

goog.exportSymbol('ts.project.MelnevoProjectsPerspective.start', ts.project.MelnevoProjectsPerspective.start);
