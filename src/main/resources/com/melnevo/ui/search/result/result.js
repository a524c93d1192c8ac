/** @fileoverview The hits of a code search, each linked to the code perspective. */
goog.provide('ts.search.result.SearchResult');

goog.require('ts.commons.UI');

/**
 * Creates a table of the hits that the code search answered (a list of hits per source).
 * @param {!Array<!Array<?>>} results
 * @return {!Element}
 */
ts.search.result.SearchResult.table = function(results) {
	const UI = ts.commons.UI;
	return UI.table(['Hit', 'Project'], [].concat(...results).map(hit => [UI.el('a', {'href': UI.link('code.html', '',
		hit['project'], hit['url'])}, hit['title']), hit['project']]));
};
