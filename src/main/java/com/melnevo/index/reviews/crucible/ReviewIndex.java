package com.melnevo.index.reviews.crucible;

import com.melnevo.index.reviews.crucible.data.DetailedReviewData;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Tracks all data related to a single review in crucible
 */
@AIndex(name = ReviewIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ReviewIndex extends SerializationBasedValueIndexBase<DetailedReviewData> implements IProjectIndex {

	/**
	 * Name of the {@link AIndex}
	 */
	public static final String INDEX_NAME = "reviews";

	/**
	 * @param store
	 *            Store to be associated with the index.
	 */
	public ReviewIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds review to index
	 */
	public void addReview(DetailedReviewData review) throws StorageException {
		// Entries are keyed by review ID, so adding a review whose ID is already present writes to
		// the same key as the earlier one.
		setValue(review.getId(), review);
	}
}
