/**
 * @fileoverview The plain building blocks of the pages: service calls, elements, tables, the navigation bar and
 * the hash of a perspective (view/project/path?arguments, as EMelnevoPerspective.createLink writes it).
 */
goog.provide('ts.commons.UI');

goog.require('ts.base.EMelnevoPerspective');
goog.require('ts.commons.formatter.Formatter');
goog.require('ts.commons.time.Time');

/**
 * Calls a service of the server and returns its answer, parsed as JSON where it is JSON.
 * @param {string} url The service path, relative to the page.
 * @param {string=} method The HTTP method, GET by default.
 * @param {*=} body The payload, sent as JSON.
 * @return {!Promise<?>}
 */
ts.commons.UI.call = function(url, method, body) {
	const headers = {'Accept': 'application/json'};
	const init = {method: method || 'GET', credentials: 'same-origin', headers: headers};
	if (body !== undefined) {
		headers['Content-Type'] = 'application/json';
		init['body'] = JSON.stringify(body);
	}
	return fetch(url, /** @type {!RequestInit} */ (init)).then(response => response.text().then(text => {
		if (!response.ok) {
			throw new Error(url + ': ' + response.status + ' ' + text);
		}
		try {
			return JSON.parse(text);
		} catch (e) {
			return text;
		}
	}));
};

/**
 * Creates an element with the given attributes and children; strings and numbers become text.
 * @param {string} tag
 * @param {?Object<string, *>=} attributes
 * @param {...*} children
 * @return {!Element}
 */
ts.commons.UI.el = function(tag, attributes, ...children) {
	const element = document.createElement(tag);
	Object.keys(attributes || {}).forEach(name => {
		const value = attributes[name];
		if (typeof value === 'function') {
			element.addEventListener(name, /** @type {function(!Event)} */ (value));
		} else if (value !== null && value !== undefined) {
			element.setAttribute(name, String(value));
		}
	});
	ts.commons.UI.append(element, children);
	return element;
};

/**
 * Appends the children (nodes, texts, arrays of them) to the element.
 * @param {!Element} element
 * @param {*} children
 */
ts.commons.UI.append = function(element, children) {
	if (Array.isArray(children)) {
		children.forEach(child => ts.commons.UI.append(element, child));
	} else if (children instanceof Node) {
		element.appendChild(children);
	} else if (children !== null && children !== undefined) {
		element.appendChild(document.createTextNode(String(children)));
	}
};

/**
 * Creates a table with a header row.
 * @param {!Array<string>} headers
 * @param {!Array<!Array<*>>} rows
 * @return {!Element}
 */
ts.commons.UI.table = function(headers, rows) {
	const el = ts.commons.UI.el;
	return el('table', {'class': 'data'}, el('thead', null, el('tr', null, headers.map(header => el('th', null, header)))),
		el('tbody', null, rows.map(row => el('tr', null, row.map(cell => el('td', null, cell))))));
};

/**
 * Creates a table of the keys and values of an object, values that are objects as JSON.
 * @param {?Object} object
 * @return {!Element}
 */
ts.commons.UI.propertyTable = function(object) {
	return ts.commons.UI.table(['Name', 'Value'], Object.keys(object || {}).map(key => [key,
		ts.commons.UI.format(object[key])]));
};

/**
 * Formats a value for a cell.
 * @const
 */
ts.commons.UI.format = ts.commons.formatter.Formatter.format;

/**
 * Formats a time stamp.
 * @const
 */
ts.commons.UI.formatTime = ts.commons.time.Time.format;

/**
 * Returns the parts of the hash of the page: view, project, uniform path and arguments.
 * @return {{view: string, project: string, path: string, args: !Object<string, string>}}
 */
ts.commons.UI.parseHash = function() {
	const hash = decodeURIComponent(window.location.hash.replace(/^#/, ''));
	const query = hash.indexOf('?') >= 0 ? hash.substring(hash.indexOf('?') + 1) : '';
	const parts = (query ? hash.substring(0, hash.indexOf('?')) : hash).split('/');
	/** @type {!Object<string, string>} */
	const args = {};
	query.split('&').filter(pair => pair).forEach(pair => {
		args[pair.split('=')[0]] = pair.split('=').slice(1).join('=');
	});
	return {view: parts[0] || '', project: parts[1] || '', path: parts.slice(2).join('/'), args: args};
};

/**
 * Returns a hash link to a view of a perspective for a project and a path.
 * @param {string} page The page of the perspective, e.g. 'findings.html'.
 * @param {string} view
 * @param {string} project
 * @param {string=} path
 * @return {string}
 */
ts.commons.UI.link = function(page, view, project, path) {
	return page + '#' + view + '/' + encodeURIComponent(project) + (path ? '/' + path : '');
};

/**
 * Lays out a perspective: the navigation bar with the perspectives that the user may open, the user and the log-out,
 * a title and the content element, which is returned.
 * @param {?} context The perspective context that the page's Java side hands in.
 * @param {string} title
 * @return {!Element} The content element.
 */
ts.commons.UI.page = function(context, title) {
	const el = ts.commons.UI.el;
	const pages = /** @type {!Array<string>} */ (context['allowedPerspectivePageNames'] || []);
	const perspectives = Object.keys(ts.base.EMelnevoPerspective).map(name => ts.base.EMelnevoPerspective[name]).filter(
		perspective => perspective['visible'] && pages.indexOf(perspective['page']) >= 0);
	const user = context['currentUser'] || {};
	const content = el('div', {'class': 'content'});
	document.title = title + ' - Melnevo';
	document.body.appendChild(el('div', {'class': 'navigation'}, perspectives.map(perspective => el('a', {'href':
		perspective['page'], 'title': perspective['shortSummary'], 'class': window.location.pathname.endsWith('/' +
		perspective['page']) ? 'active' : null}, perspective['displayName'])),
		el('span', {'class': 'user'}, el('a', {'href': 'user.html#' + user['username']}, user['username']), ' ',
			el('a', {'href': 'logout'}, 'Log out'))));
	document.body.appendChild(el('h1', null, title));
	document.body.appendChild(content);
	return content;
};

/**
 * Lays out a perspective of a project: the page with a project chooser and the path, then calls show with the
 * project and path of the hash (or the first project), and again whenever the hash changes.
 * @param {?} context
 * @param {string} title
 * @param {function(string, string, !Element, !Object<string, string>)} show Gets project, path, the element to fill
 *     and the arguments of the hash.
 */
ts.commons.UI.projectPage = function(context, title, show) {
	const UI = ts.commons.UI;
	const content = UI.page(context, title);
	const render = () => {
		const hash = UI.parseHash();
		const project = hash.project || (context['projects'] || [])[0] || '';
		const body = UI.el('div');
		const page = window.location.pathname.replace(/.*\//, '');
		const crumbs = hash.path.split('/').filter(part => part);
		UI.replace(content, UI.projectChooser(context, hash.view, project), UI.el('p', {'class': 'path'},
			UI.el('a', {'href': UI.link(page, hash.view, project)}, project), crumbs.map((part, i) => ['/',
				UI.el('a', {'href': UI.link(page, hash.view, project, crumbs.slice(0, i + 1).join('/'))}, part)])), body);
		if (project) {
			show(project, hash.path, body, hash.args);
		} else {
			UI.append(body, 'No project.');
		}
	};
	window.addEventListener('hashchange', render);
	render();
};

/**
 * Calls a service and appends to the element the content made of its answer, or shows the error.
 * @param {!Element} element
 * @param {string} url
 * @param {function(?): *} toContent Turns the answer into the content of the element.
 */
ts.commons.UI.load = function(element, url, toContent) {
	ts.commons.UI.call(url).then(answer => ts.commons.UI.append(element, toContent(answer)),
		error => ts.commons.UI.showError(element, error));
};

/**
 * Returns the element of a project chooser, whose choice opens the given view of the page for that project.
 * @param {?} context
 * @param {string} view
 * @param {string} current The project shown.
 * @return {!Element}
 */
ts.commons.UI.projectChooser = function(context, view, current) {
	const el = ts.commons.UI.el;
	const projects = /** @type {!Array<string>} */ (context['projects'] || []);
	return el('p', null, 'Project: ', el('select', {'change': event => {
		window.location.hash = view + '/' + /** @type {!HTMLSelectElement} */ (event.target).value;
	}}, el('option', {'value': ''}, ''), projects.map(id => el('option', id === current ? {'value': id,
		'selected': 'selected'} : {'value': id}, id))));
};

/**
 * Shows a message of an error in the element (in place of its content).
 * @param {!Element} element
 * @param {*} error
 */
ts.commons.UI.showError = function(element, error) {
	ts.commons.UI.append(element, ts.commons.UI.el('p', {'class': 'error'}, String(error)));
};

/**
 * Replaces the content of the element by the given children.
 * @param {!Element} element
 * @param {...*} children
 */
ts.commons.UI.replace = function(element, ...children) {
	element.textContent = '';
	ts.commons.UI.append(element, children);
};

/**
 * Creates a table of findings: message, group and location, which links to the code perspective.
 * @param {string} project
 * @param {!Array<?>} findings
 * @return {!Element}
 */
ts.commons.UI.findingsTable = function(project, findings) {
	const UI = ts.commons.UI;
	return UI.table(['Message', 'Group', 'Location'], findings.map(finding => {
		const location = finding['location'] || {};
		return [finding['message'], finding['categoryName'] + ' / ' + finding['groupName'], UI.el('a', {'href':
			UI.link('code.html', '', project, location['uniformPath'])}, location['uniformPath'] + ':' +
			(location['rawStartLine'] || ''))];
	}));
};
