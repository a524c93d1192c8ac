/** @fileoverview The reviews perspective: the reviews of the project in the connected review tool (Crucible). */
goog.provide('ts.reviews.MelnevoReviewsPerspective');

goog.require('ts.commons.UI');

/**
 * Shows the perspective.
 * @param {?} context The perspective context.
 */
ts.reviews.MelnevoReviewsPerspective.start = function(context) {
	const UI = ts.commons.UI;
	UI.projectPage(context, 'Reviews', (project, path, element) => UI.load(element, 'p/' + project + '/crucible/' +
		path + '?showAllReviews=true', reviews => reviews['secondElements'].length ? UI.table(['Review', 'Name', 'State',
		'Created'], reviews['secondElements'].map(review => [review['permaId']['id'], review['name'], review['state'],
		review['createDate']])) : 'No reviews.'));
};

goog.exportSymbol('ts.reviews.MelnevoReviewsPerspective.start', ts.reviews.MelnevoReviewsPerspective.start);
