/**
 * @fileoverview The audit perspective: the LaTeX exports of the audit tables of the project (those that
 * EAuditExportTable names), in each language of the exports, and the exceptions hierarchy.
 */
goog.provide('ts.architecture.MelnevoAuditPerspective');

goog.require('ts.base.EAuditExportTable');
goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.architecture.MelnevoAuditPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Audit', (project, path, element) => {
		UI.append(element, [UI.el('h2', null, 'Exports'), UI.el('ul', null, Object.keys(ts.base.EAuditExportTable).map(
			table => UI.el('li', null, table, ':', ['ENGLISH', 'GERMAN'].map(language => [' ', UI.el('a', {'href': 'p/' +
				project + '/latex-table-single-export?tableTypes=' + table + '&language=' + language}, language)]))))]);
		UI.load(element, 'p/' + project + '/exceptions-hierarchy', hierarchy => [UI.el('h2', null, 'Exceptions'),
			UI.el('pre', null, JSON.stringify(hierarchy, null, 2))]);
	});
};

goog.exportSymbol('ts.architecture.MelnevoAuditPerspective.start', ts.architecture.MelnevoAuditPerspective.start);
