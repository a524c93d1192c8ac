/**
 * @fileoverview The issues perspective: a query against the issue index of the project (hash argument "q") and the
 * issues it finds, each with the status and assignee of its details.
 */
goog.provide('ts.issues.MelnevoIssuesPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.issues.MelnevoIssuesPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Issues', (project, path, element, args) => {
		const query = args['q'] || '';
		UI.append(element, UI.el('form', {'submit': event => {
			event.preventDefault();
			window.location.hash = UI.link('', '', project) + '?q=' + encodeURIComponent(event.target['q'].value);
		}}, 'Query: ', UI.el('input', {'name': 'q', 'value': query, 'size': 60,
			'placeholder': 'e.g. status = "open"'}), UI.el('button', null, 'Search')));
		if (query) {
			UI.load(element, 'p/' + project + '/issue-query/?query=' + encodeURIComponent(query), result => UI.table(
				['Issue', 'Summary', 'Status', 'Assignee'], (result['issues'] || []).map(issue => {
					const status = UI.el('span');
					const assignee = UI.el('span');
					UI.call('p/' + project + '/issues/' + encodeURIComponent(issue['id'])).then(details => {
						UI.append(status, details['status']);
						UI.append(assignee, details['assignee']);
					}, error => UI.showError(status, error));
					return [issue['id'], issue['subject'], status, assignee];
				})));
		}
	});
};

goog.exportSymbol('ts.issues.MelnevoIssuesPerspective.start', ts.issues.MelnevoIssuesPerspective.start);
