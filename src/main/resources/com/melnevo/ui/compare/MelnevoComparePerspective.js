/**
 * @fileoverview The compare perspective: two files side by side, the path of the hash and the one of the hash
 * argument "with" (in the project of the argument "project", by default the same).
 */
goog.provide('ts.compare.MelnevoComparePerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.compare.MelnevoComparePerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Compare', (project, path, element, args) => {
		const other = args['with'] || '';
		UI.append(element, UI.el('form', {'submit': event => {
			event.preventDefault();
			window.location.hash = UI.link('', '', project, path) + '?with=' + event.target['with'].value;
		}}, 'Compare with: ', UI.el('input', {'name': 'with', 'value': other, 'size': 60}), UI.el('button', null,
			'Compare')));
		const left = UI.el('td');
		const right = UI.el('td');
		UI.append(element, UI.el('table', {'class': 'compare'}, UI.el('tr', null, left, right)));
		[[left, project, path], [right, args['project'] || project, other]].filter(side => side[2]).forEach(side =>
			UI.load(side[0], 'p/' + side[1] + '/content/' + side[2], content => [UI.el('h2', null, side[2]),
				UI.el('pre', {'class': 'code'}, String(content))]));
	});
};

goog.exportSymbol('ts.compare.MelnevoComparePerspective.start', ts.compare.MelnevoComparePerspective.start);
