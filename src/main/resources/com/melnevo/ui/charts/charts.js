/** @fileoverview Charts drawn with Flot. */
goog.provide('ts.charts.Charts');

/**
 * Draws a line chart of series over time into a new element, appended to the parent.
 * @param {!Element} parent
 * @param {!Array<{label: string, data: !Array<!Array<number>>}>} series Points of time stamp and value.
 */
ts.charts.Charts.timeLines = function(parent, series) {
	const placeholder = document.createElement('div');
	placeholder.className = 'chart';
	parent.appendChild(placeholder);
	jQuery.plot(placeholder, series, {'xaxis': {'mode': 'time'}, 'series': {'lines': {'show': true}, 'points':
		{'show': true}}, 'legend': {'position': 'nw'}});
};
