/** @fileoverview The search perspective: a query (hash argument "q") over the code of all projects, and its hits. */
goog.provide('ts.search.MelnevoSearchPerspective');

goog.require('ts.commons.UI');
goog.require('ts.search.result.SearchResult');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.search.MelnevoSearchPerspective.start = function(context) {
	const UI = ts.commons.UI;
	const content = UI.page(context, 'Search');
	const query = UI.parseHash().args['q'] || '';
	UI.append(content, UI.el('form', {'submit': event => {
		event.preventDefault();
		window.location.hash = '?q=' + encodeURIComponent(content.querySelector('input').value);
		window.location.reload();
	}}, UI.el('input', {'name': 'q', 'value': query, 'size': 60}), UI.el('button', null, 'Search')));
	if (query) {
		UI.load(content, 'code-search?query=' + encodeURIComponent(query), ts.search.result.SearchResult.table);
	}
};

goog.exportSymbol('ts.search.MelnevoSearchPerspective.start', ts.search.MelnevoSearchPerspective.start);
