package com.melnevo.index.reviews.crucible;

/** The predefined review filters of the Crucible REST API, named as in its URLs. */
public enum EReviewFilterOption {

	/** All reviews. */
	ALL_REVIEWS("allReviews");

	/** The name of the filter in the URL. */
	private final String urlName;

	/** Constructor. */
	EReviewFilterOption(String urlName) {
		this.urlName = urlName;
	}

	/** Returns the name of the filter in the URL (used when the filter is a path parameter). */
	@Override
	public String toString() {
		return urlName;
	}
}
