/**
 * @fileoverview The landing page: the registration form of a new user, put to the registration service, which
 * mails the password.
 */
goog.provide('ts.landing.MelnevoLandingService');

goog.require('ts.commons.UI');

/** Shows the registration form. */
ts.landing.MelnevoLandingService.start = function() {
	const UI = ts.commons.UI;
	const message = UI.el('p');
	const form = UI.el('form', {'class': 'login', 'submit': event => {
		event.preventDefault();
		// the service subscribes to each newsletter whose key is sent
		const content = {'username': form['username'].value, 'emailAddress': form['emailAddress'].value};
		['news', 'blog'].filter(name => form[name].checked).forEach(name => content[name] = 'true');
		UI.call('register', 'PUT', content).then(answer => {
			message.textContent = UI.format(answer);
		}, error => message.textContent = String(error));
	}}, UI.el('h1', null, 'Register'),
	UI.el('label', null, 'User name', UI.el('input', {'name': 'username'})),
	UI.el('label', null, 'E-mail', UI.el('input', {'name': 'emailAddress', 'type': 'email'})),
	UI.el('label', null, UI.el('input', {'name': 'news', 'type': 'checkbox'}), ' News'),
	UI.el('label', null, UI.el('input', {'name': 'blog', 'type': 'checkbox'}), ' Blog'),
	UI.el('button', null, 'Register'), message, UI.el('p', null, UI.el('a', {'href': 'login.html'}, 'Log in')));
	document.body.appendChild(form);
};

goog.exportSymbol('ts.landing.MelnevoLandingService.start', ts.landing.MelnevoLandingService.start);
