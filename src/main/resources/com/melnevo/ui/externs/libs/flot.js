/**
 * @fileoverview Externs of the parts of jQuery and Flot (EJavaScriptLibrary) that the scripts call.
 * @externs
 */

/**
 * @param {*} selector
 * @return {?}
 */
var jQuery = function(selector) {};

/**
 * Draws a Flot chart into the placeholder.
 * @param {*} placeholder
 * @param {!Array<?>} data
 * @param {?Object=} options
 * @return {?}
 */
jQuery.plot = function(placeholder, data, options) {};
