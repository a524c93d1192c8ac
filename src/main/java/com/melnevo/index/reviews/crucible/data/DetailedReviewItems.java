/*
 * Holds the item list of one review and gives it serializable value semantics: equality and hash
 * code rest on that list alone, and the getter hides a null list behind an empty one.
 */
package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/** A container for all review items belonging to one review. */
public class DetailedReviewItems implements Serializable {

	/** serialisation id */
	private static final long serialVersionUID = -1728199316791418232L;

	/** The review items. */
	private List<DetailedReviewItem> reviewItem;

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/** Returns the review items. */
	public List<DetailedReviewItem> getReviewItem() {
		// An unset list yields an immutable empty list, so adding to it throws
		// UnsupportedOperationException; DetailedReviewData installs a fresh ArrayList before
		// adding.
		if (reviewItem == null) {
			return Collections.emptyList();
		}
		return reviewItem;
	}

	/** Sets the review items. */
	public void setReviewItem(List<DetailedReviewItem> reviewItem) {
		this.reviewItem = reviewItem;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(reviewItem).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DetailedReviewItems other = (DetailedReviewItems) obj;
		// Compares the stored field, not the getter, so a null list and an empty list are unequal.
		return new EqualsBuilder().append(reviewItem, other.reviewItem).isEquals();
	}
}
