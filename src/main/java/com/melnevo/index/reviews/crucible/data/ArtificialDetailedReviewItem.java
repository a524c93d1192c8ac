package com.melnevo.index.reviews.crucible.data;

import java.util.List;

/**
 * Special purpose review item that is created from a file in revision instead of a regular review item.
 */
public class ArtificialDetailedReviewItem extends DetailedReviewItem {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ArtificialDetailedReviewItem(List<ExpandedRevision> expandedRevisions) {
		// Every field but the expanded revisions is null or false, so equality and hashing rest on
		// those revisions.
		super(null, null, null, null, null, false, false,
				null, null, expandedRevisions);
	}

}
