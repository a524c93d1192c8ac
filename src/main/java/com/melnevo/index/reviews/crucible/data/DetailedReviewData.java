package com.melnevo.index.reviews.crucible.data;

import com.melnevo.index.reviews.crucible.FileInRevision;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Detailed information about a review. */
public class DetailedReviewData extends ReviewData implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 7791980395550119356L;

	/** Holds information about all review items this review covers. */
	private DetailedReviewItems reviewItems;

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/** Returns the information all review items for this review. */
	public DetailedReviewItems getReviewItems() {
		return reviewItems;
	}

	/** Sets the review items. */
	public void setReviewItems(DetailedReviewItems reviewItems) {
		this.reviewItems = reviewItems;
	}

	/**
	 * Extracts the set of files that are affected by this review.
	 */
	public Set<FileInRevision> extractFilesInRevisions() {
		// Without review items the review affects no files.
		if (getReviewItems() == null) {
			return Collections.emptySet();
		}
		List<DetailedReviewItem> reviewItems = getReviewItems().getReviewItem();
		Set<FileInRevision> filesInRevisions = new HashSet<>();

		// Artificial items added by addFileInRevisionsInRange sit in the same list, so their files
		// are returned here too.
		for (DetailedReviewItem reviewItem : reviewItems) {
			for (ExpandedRevision revision : reviewItem.getExpandedRevisions()) {
				filesInRevisions.add(new FileInRevision(revision.getPath(), revision.getRevision()));
			}
		}
		return filesInRevisions;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().appendSuper(super.hashCode()).append(reviewItems).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so an instance never equals an object of a different
		// class, subclasses included.
		if (getClass() != obj.getClass())
			return false;
		DetailedReviewData other = (DetailedReviewData) obj;
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(reviewItems, other.reviewItems).isEquals();
	}

	/** Adds review items (marked as artificial) for the given files in revisions. */
	public void addFileInRevisionsInRange(Collection<FileInRevision> filesInRevisions) {
		// An empty input adds nothing, so no artificial item without revisions is created.
		if (filesInRevisions.isEmpty()) {
			return;
		}

		// All given files go into one artificial item, however many there are.
		List<ExpandedRevision> expandedRevisions = CollectionUtils.map(filesInRevisions,
				fileInRevision -> new ExpandedRevision(fileInRevision.getPath(), fileInRevision.getRevision()));
		// We're adding an artificial review item for these files.
		if (reviewItems == null) {
			reviewItems = new DetailedReviewItems();
			reviewItems.setReviewItem(new ArrayList<>());
		}
		reviewItems.getReviewItem().add(new ArtificialDetailedReviewItem(expandedRevisions));
	}
}
