/** @fileoverview Formats the values of the services for the cells of tables. */
goog.provide('ts.commons.formatter.Formatter');

goog.require('ts.base.ETrafficLightColor');

/**
 * Formats a value: numbers rounded, assessments (counts by traffic-light color) as the counts that are not zero,
 * other objects as JSON.
 * @param {*} value
 * @return {string}
 */
ts.commons.formatter.Formatter.format = function(value) {
	const counts = value && (value['frequencies'] || value['deltas']);
	if (counts) {
		return Object.keys(ts.base.ETrafficLightColor).map((color, i) => color + ' ' + counts[i]).filter((text, i) =>
			counts[i] !== 0).join(', ');
	}
	if (typeof value === 'number') {
		return String(Math.round(value * 1000) / 1000);
	}
	if (value !== null && typeof value === 'object') {
		return JSON.stringify(value);
	}
	return value === null || value === undefined ? '' : String(value);
};
