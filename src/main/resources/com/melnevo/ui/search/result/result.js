/** @fileoverview The hits of a code search, each linked to the code perspective. */
goog.provide('ts.search.result.SearchResult');

goog.require('ts.commons.UI');

/**
 * Creates the hit count and page and a table of the hits that the code search answered ([hits, number of hits,
 * current page, last page]; an empty list for an empty query).
 * @param {!Array<?>} results
 * @return {!Array<!Element>}
 */
ts.search.result.SearchResult.table = function(results) {
	const UI = ts.commons.UI;
	return [UI.el('p', null, (results[1] || 0) + ' hits, page ' + (results[2] || 1) + ' of ' + (results[3] || 1)),
		UI.table(['Hit', 'Project'], (results[0] || []).map(hit => [UI.el('a', {'href': UI.link('code.html', '',
			hit['project'], hit['url'])}, hit['title']), hit['project']]))];
};
