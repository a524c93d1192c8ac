/**
 * @fileoverview The audit perspective: the LaTeX exports of the audit tables of the project (those that
 * EAuditExportTable names), in each language of the exports, shown below the table when its language is clicked,
 * and the exceptions hierarchy.
 */
goog.provide('ts.audit.MelnevoAuditPerspective');

goog.require('ts.base.EAuditExportTable');
goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.audit.MelnevoAuditPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Audit', (project, path, element) => {
		UI.append(element, [UI.el('h2', null, 'Exports'), UI.el('ul', null, Object.keys(ts.base.EAuditExportTable).map(
			table => {
				const latex = UI.el('pre');
				return UI.el('li', null, table, ':', ['ENGLISH', 'GERMAN'].map(language => [' ', UI.el('button', {'click':
					() => UI.call('p/' + project + '/latex-table-single-export?tableTypes=' + table + '&language=' +
						language).then(text => UI.replace(latex, text), error => UI.replace(latex, String(error)))},
					language)]), latex);
			}))]);
		UI.load(element, 'p/' + project + '/exceptions-hierarchy', hierarchy => [UI.el('h2', null, 'Exceptions'),
			UI.el('pre', null, JSON.stringify(hierarchy, null, 2))]);
	});
};

goog.exportSymbol('ts.audit.MelnevoAuditPerspective.start', ts.audit.MelnevoAuditPerspective.start);
