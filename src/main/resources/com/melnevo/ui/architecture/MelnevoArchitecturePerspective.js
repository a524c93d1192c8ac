/**
 * @fileoverview The architecture perspective: the assessment of the architecture (its path in the hash) with its
 * components, policies and orphans.
 */
goog.provide('ts.architecture.MelnevoArchitecturePerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.architecture.MelnevoArchitecturePerspective.start = function(context) {
	const UI = ts.commons.UI;
	/**
	 * @param {?} component
	 * @return {!Element}
	 */
	const tree = component => UI.el('li', null, (component['name'] || '(root)') + ' ' + component['stereotype'],
		UI.el('ul', null, (component['subComponents'] || []).map(tree)));
	UI.projectPage(context, 'Architecture', (project, path, element) => UI.load(element, 'p/' + project +
		'/arch-assessment/' + path, assessment => [UI.el('h2', null, 'Components'), UI.el('ul', null,
		tree(assessment['root'])), UI.el('h2', null, 'Policies'), UI.table(['Source', 'Target', 'Type'],
		assessment['policies'].map(policy => [policy['from'], policy['to'], policy['policyType']])),
	UI.el('h2', null, 'Orphans'), UI.el('ul', null, assessment['orphans'].map(orphan => UI.el('li', null,
		UI.format(orphan))))]));
};

goog.exportSymbol('ts.architecture.MelnevoArchitecturePerspective.start',
	ts.architecture.MelnevoArchitecturePerspective.start);
