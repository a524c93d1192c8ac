/**
 * @fileoverview The admin perspective: the users, the groups, the server options that are set, the backup (of the
 * global data and the chosen projects) and the logs.
 */
goog.provide('ts.admin.MelnevoAdminPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.admin.MelnevoAdminPerspective.start = function(context) {
	const UI = ts.commons.UI;
	const content = UI.page(context, 'Admin');
	const users = UI.el('div');
	const groups = UI.el('div');
	const options = UI.el('div');
	UI.append(content, [UI.el('h2', null, 'Users'), users, UI.el('h2', null, 'Groups'), groups,
		UI.el('h2', null, 'Server options'), options, UI.el('h2', null, 'Backup and logs'), UI.el('ul', null,
			UI.el('li', null, UI.el('form', {'action': 'melnevo-backup.zip'}, UI.el('label', null, UI.el('input',
				{'type': 'checkbox', 'name': 'include-global', 'value': 'true', 'checked': 'checked'}), 'Global data'),
				' Projects: ', UI.el('select', {'name': 'include-project', 'multiple': 'multiple'}, (context['projects'] ||
				[]).map(id => UI.el('option', {'value': id}, id))), ' ', UI.el('button', null, 'Download backup'))),
			['service-log', 'worker-log', 'event-log'].map(link => UI.el('li', null, UI.el('a', {'href': link}, link))))]);
	UI.load(users, 'users/', list => UI.table(['User', 'First name', 'Last name', 'E-mail', 'Groups'], list.map(user =>
		[UI.el('a', {'href': 'user.html#' + user['username']}, user['username']), user['firstName'], user['lastName'],
			user['emailAddress'], UI.format(user['groupIds'])])));
	UI.load(groups, 'user-groups/', list => UI.el('ul', null, list.map(group => UI.el('li', null, group))));
	UI.load(options, 'options/server', values => UI.propertyTable(values));
};

goog.exportSymbol('ts.admin.MelnevoAdminPerspective.start', ts.admin.MelnevoAdminPerspective.start);
