package com.melnevo.index.reviews.crucible;

import com.melnevo.index.reviews.crucible.data.DetailedReviewData;

import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;

/**
 * {@link CommitAssociatedObjectBase} implementation that contains {@link DetailedReviewData}.
 */
public class ReviewUpload extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The list is stored as passed, not copied, and the getter returns the same instance, so
	 * changes through either reference are shared.
	 */
	private final List<DetailedReviewData> detailedReviewData;

	/** Constructor */
	public ReviewUpload(List<DetailedReviewData> detailedReviewData, long timestamp) {
		super(timestamp);
		this.detailedReviewData = detailedReviewData;
	}

	/** Returns the {@link DetailedReviewData} for this upload. */
	public List<DetailedReviewData> getDetailedReviewData() {
		return detailedReviewData;
	}

}
