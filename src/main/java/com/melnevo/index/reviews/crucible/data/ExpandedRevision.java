package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;
import java.util.Objects;

/** A revision of a file that a review item covers. */
public class ExpandedRevision implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1L;

	/** The path of the file. */
	private String path;

	/** The revision. */
	private String revision;

	/** Constructor. */
	public ExpandedRevision(String path, String revision) {
		this.path = path;
		this.revision = revision;
	}

	/** Returns the path. */
	public String getPath() {
		return path;
	}

	/** Sets the path. */
	public void setPath(String path) {
		this.path = path;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Sets the revision. */
	public void setRevision(String revision) {
		this.revision = revision;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return path + "@" + revision;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(path, revision);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExpandedRevision)) {
			return false;
		}
		ExpandedRevision other = (ExpandedRevision) obj;
		return Objects.equals(path, other.path) && Objects.equals(revision, other.revision);
	}
}
