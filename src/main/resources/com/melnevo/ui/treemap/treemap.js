/**
 * @fileoverview Draws a tree map that a service laid out (nodes with position, size, color, tooltip and children):
 * each leaf a box, linked to the code perspective.
 */
goog.provide('ts.treemap.TreeMap');

goog.require('ts.commons.UI');

/**
 * Creates the element of the tree map.
 * @param {string} project
 * @param {?} root The root node.
 * @return {!Element}
 */
ts.treemap.TreeMap.create = function(project, root) {
	const UI = ts.commons.UI;
	const map = UI.el('div', {'class': 'treemap', 'style': 'width: ' + root['width'] + 'px; height: ' + root['height'] +
		'px'});
	/** @param {?} node */
	const draw = node => {
		const children = node['children'] || [];
		if (children.length > 0) {
			children.forEach(draw);
			return;
		}
		UI.append(map, UI.el('a', {'href': UI.link('code.html', '', project, node['uniformPath']), 'title':
			node['uniformPath'] + ': ' + node['tooltip'], 'style': 'left: ' + node['x'] + 'px; top: ' + node['y'] +
			'px; width: ' + node['width'] + 'px; height: ' + node['height'] + 'px; background: #' +
			('00000' + Number(node['color']).toString(16)).slice(-6)}));
	};
	draw(root);
	return map;
};
