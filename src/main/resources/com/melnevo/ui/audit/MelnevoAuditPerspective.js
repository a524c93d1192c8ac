/**
 * @fileoverview The audit perspective: the exports of the audit data of the project (the tables that
 * EAuditExportTable names) and the exceptions hierarchy.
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
			table => UI.el('li', null, UI.el('a', {'href': 'p/' + project + '/audit-data-export/' + path + '?table=' +
				table}, table))))]);
		UI.load(element, 'p/' + project + '/exceptions-hierarchy', hierarchy => [UI.el('h2', null, 'Exceptions'),
			UI.el('pre', null, JSON.stringify(hierarchy, null, 2))]);
	});
};

goog.exportSymbol('ts.architecture.MelnevoAuditPerspective.start', ts.architecture.MelnevoAuditPerspective.start);
