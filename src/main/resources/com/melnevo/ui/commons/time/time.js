/** @fileoverview Formats the time stamps of the services. */
goog.provide('ts.commons.time.Time');

/**
 * Formats a time stamp (milliseconds) as date and time; zero or less (no time) as an empty text.
 * @param {number} timestamp
 * @return {string}
 */
ts.commons.time.Time.format = function(timestamp) {
	return timestamp > 0 ? new Date(timestamp).toLocaleString() : '';
};
