/**
 * @fileoverview The code perspective: the content of a file with line numbers and its findings, or the children of a
 * folder.
 */
goog.provide('ts.code.MelnevoCodePerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.code.MelnevoCodePerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Code', (project, path, element) => UI.call('p/' + project + '/metrics/' + path).then(
		metrics => {
			const children = Object.keys(metrics['childMetrics']);
			if (children.length > 0 || !path) {
				const prefix = path ? path.replace(/\/?$/, '/') : '';
				UI.append(element, UI.el('ul', null, children.map(child => UI.el('li', null, UI.el('a', {'href':
					UI.link('code.html', '', project, prefix + child)}, child)))));
				return;
			}
			UI.load(element, 'p/' + project + '/findings/' + path, findings => [UI.el('h2', null, 'Findings'),
				UI.findingsTable(project, findings)]);
			UI.load(element, 'p/' + project + '/content/' + path, content => [UI.el('h2', null, 'Content'),
				UI.el('pre', {'class': 'code'}, String(content).split('\n').map((line, i) => UI.el('div', null,
					UI.el('span', {'class': 'line'}, i + 1), ' ', line)))]);
		}, error => UI.showError(element, error)));
};

goog.exportSymbol('ts.code.MelnevoCodePerspective.start', ts.code.MelnevoCodePerspective.start);
