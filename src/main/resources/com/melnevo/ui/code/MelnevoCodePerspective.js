/**
 * @fileoverview The code perspective: the findings of a file and its content with line numbers, the lines with
 * findings marked, or the children of a folder.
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
			Promise.all([UI.call('p/' + project + '/findings/' + path), UI.call('p/' + project + '/content/' + path)])
				.then(answers => {
					/** @type {!Object<number, string>} */
					const messages = {};
					answers[0].forEach(finding => {
						for (let line = finding['location']['rawStartLine']; line <= finding['location']['rawEndLine']; line++) {
							messages[line] = (messages[line] ? messages[line] + '\n' : '') + finding['message'];
						}
					});
					UI.append(element, [UI.el('h2', null, 'Findings'), answers[0].length === 0 ? 'No findings.' :
						UI.findingsTable(project, answers[0]), UI.el('h2', null, 'Content'), UI.el('pre', {'class': 'code'},
						String(answers[1]).split('\n').map((line, i) => UI.el('div', messages[i + 1] ? {'class': 'finding',
							'title': messages[i + 1]} : null, UI.el('span', {'class': 'line'}, i + 1), ' ', line)))]);
				}, error => UI.showError(element, error));
		}, error => UI.showError(element, error)));
};

goog.exportSymbol('ts.code.MelnevoCodePerspective.start', ts.code.MelnevoCodePerspective.start);
