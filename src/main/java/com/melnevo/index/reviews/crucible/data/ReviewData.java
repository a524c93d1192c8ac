package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Objects;

/** The summary of a review as returned by the Crucible REST API. */
public abstract class ReviewData implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1L;

	/** The state of completed reviews. */
	private static final String STATE_CLOSED = "Closed";

	/** The state of abandoned reviews. */
	private static final String STATE_DEAD = "Dead";

	/** The permanent id of the review. */
	private PermaId permaId;

	/** The name of the review. */
	private String name;

	/** The state of the review (Draft, Review, Summarize, Closed, Dead ...). */
	private String state;

	/** The creation date (ISO format with offset). */
	private String createDate;

	/** Returns the id of the review, e.g. CR-12. */
	public String getId() {
		return permaId == null ? null : permaId.id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the state. */
	public String getState() {
		return state;
	}

	/** Returns whether the review is completed (closed). */
	public boolean isCompleted() {
		return STATE_CLOSED.equals(state);
	}

	/** Returns whether the review was abandoned (dead). */
	public boolean isDeleted() {
		return STATE_DEAD.equals(state);
	}

	/** Returns the creation date (local date and time as given); null if unknown. */
	public LocalDateTime getCreateDate() {
		if (createDate == null) {
			return null;
		}
		return OffsetDateTime.parse(createDate.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toLocalDateTime();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(getId(), state, createDate);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		ReviewData other = (ReviewData) obj;
		return Objects.equals(getId(), other.getId()) && Objects.equals(state, other.state)
				&& Objects.equals(createDate, other.createDate);
	}

	/** The permanent id of a review. */
	private static class PermaId implements Serializable {

		/** Serialization id. */
		private static final long serialVersionUID = 1L;

		/** The id. */
		private String id;
	}
}
