package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;
import java.util.Objects;

/** A review item (a part of a review, e.g. the changes of one file in one repository) of a Crucible review. */
public abstract class ReviewItem implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1L;

	/** The id of the item. */
	private final String id;

	/** The title. */
	private final String title;

	/** The description. */
	private final String description;

	/** The state. */
	private final String state;

	/** The name of the repository of the item's files. */
	private final String repositoryName;

	/** Whether the item is a draft. */
	private final boolean draft;

	/** Whether the item is closed. */
	private final boolean closed;

	/** Constructor. */
	protected ReviewItem(String id, String title, String description, String state, String repositoryName,
			boolean draft, boolean closed) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.state = state;
		this.repositoryName = repositoryName;
		this.draft = draft;
		this.closed = closed;
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the name of the repository. */
	public String getRepositoryName() {
		return repositoryName;
	}

	/** Returns whether the item is closed. */
	public boolean isClosed() {
		return closed;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(id, title, description, state, repositoryName, draft, closed);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		ReviewItem other = (ReviewItem) obj;
		return Objects.equals(id, other.id) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && Objects.equals(state, other.state)
				&& Objects.equals(repositoryName, other.repositoryName) && draft == other.draft
				&& closed == other.closed;
	}
}
