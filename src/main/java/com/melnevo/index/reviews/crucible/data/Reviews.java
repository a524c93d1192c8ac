package com.melnevo.index.reviews.crucible.data;

import java.util.ArrayList;
import java.util.List;

/** The answer of the Crucible REST API listing reviews. */
public class Reviews {

	/** The reviews. */
	private List<DetailedReviewData> reviewData = new ArrayList<>();

	/** Returns the reviews. */
	public List<ReviewData> getReviewData() {
		return new ArrayList<>(reviewData);
	}
}
