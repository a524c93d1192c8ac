/**
 * @fileoverview The login page: a form that posts the credentials to the login service and then opens the page
 * named by the "target" parameter, or the dashboard.
 */
goog.provide('ts.login.MelnevoLoginService');

goog.require('ts.commons.UI');

/**
 * Shows the login form.
 * @param {string} adminContact How to reach the administrator.
 * @param {!Array<?>} externalLogins The other ways to log in (name, icon, url with the placeholder #TARGET#).
 */
ts.login.MelnevoLoginService.start = function(adminContact, externalLogins) {
	const el = ts.commons.UI.el;
	const target = new URLSearchParams(window.location.search).get('target') || 'dashboard.html';
	const message = el('p', {'class': 'error'});
	const form = el('form', {'class': 'login', 'submit': event => {
		event.preventDefault();
		const credentials = {'username': form['username'].value, 'password': form['password'].value,
			'stayLoggedIn': form['stayLoggedIn'].checked};
		ts.commons.UI.call('login/', 'POST', credentials).then(answer => {
			if (answer === 'success') {
				window.location.href = target;
			} else {
				message.textContent = String(answer);
			}
		}, error => message.textContent = String(error));
	}}, el('h1', null, 'Melnevo'),
	el('label', null, 'User name', el('input', {'name': 'username', 'autofocus': 'autofocus'})),
	el('label', null, 'Password', el('input', {'name': 'password', 'type': 'password'})),
	el('label', null, el('input', {'name': 'stayLoggedIn', 'type': 'checkbox'}), ' Stay logged in'),
	el('button', {'type': 'submit'}, 'Log in'), message,
	externalLogins.map(login => el('p', null, el('a', {'href': String(login['url']).replace('#TARGET#',
		encodeURIComponent(target))}, login['name']))),
	adminContact ? el('p', null, 'Administrator: ', adminContact) : null);
	document.body.appendChild(form);
};

/**
 * Adds a decoration (a lead text and a link, e.g. to the registration) below the form.
 * @param {?} decoration
 */
ts.login.MelnevoLoginService.decorate = function(decoration) {
	document.body.appendChild(ts.commons.UI.el('p', {'class': 'decoration'}, decoration['leadText'], ' ',
		ts.commons.UI.el('a', {'href': decoration['linkUrl']}, decoration['linkText'])));
};

goog.exportSymbol('ts.login.MelnevoLoginService.start', ts.login.MelnevoLoginService.start);
goog.exportSymbol('ts.login.MelnevoLoginService.decorate', ts.login.MelnevoLoginService.decorate);
