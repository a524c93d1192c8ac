package com.melnevo.index.reviews.crucible.data;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Information about a single review item / part of a review.
 */
public class DetailedReviewItem extends ReviewItem {

	/** Serialisation ID. */
	private static final long serialVersionUID = 1L;

	/** The revision the review started with, may be null if it is not explicitly stated */
	@Nullable
	private final String fromRevision;

	/** The revision the review ended with, may be null if it is not explicitly stated */
	@Nullable
	private final String toRevision;

	/** A list of changes of each file that is affected by this review. */
	private final List<ExpandedRevision> expandedRevisions;

	/** Constructor. */
	public DetailedReviewItem(String id, String title, String description, String state, String repositoryName,
			boolean draft, boolean closed, String fromRevision, String toRevision,
			List<ExpandedRevision> expandedRevisions) {

		super(id, title, description, state, repositoryName, draft, closed);
		this.fromRevision = fromRevision;
		this.toRevision = toRevision;
		this.expandedRevisions = expandedRevisions;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/** Returns the affected files and the reviewed changes. */
	public List<ExpandedRevision> getExpandedRevisions() {
		// A null list reads as empty, so callers can iterate without a check. Equals and hashCode
		// still use the raw field.
		if (expandedRevisions == null) {
			return Collections.emptyList();
		}
		return expandedRevisions;
	}

	/** Returns the name of the revision the review started with */
	public String getFromRevision() {
		return fromRevision;
	}

	/** Returns the name of the revision the review ended with */
	public String getToRevision() {
		return toRevision;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, which keeps the two consistent.
		return new HashCodeBuilder().appendSuper(super.hashCode()).append(fromRevision).append(toRevision)
				.append(expandedRevisions).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes must match exactly, an ArtificialDetailedReviewItem never equals a
		// DetailedReviewItem holding the same revisions.
		if (getClass() != obj.getClass())
			return false;
		DetailedReviewItem other = (DetailedReviewItem) obj;
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(fromRevision, other.fromRevision)
				.append(toRevision, other.toRevision).append(expandedRevisions, other.expandedRevisions).isEquals();
	}
}
