package org.solmerio.engine.index.shared;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.Objects;

/** Finding that can be tracked through multiple revisions. */
public class TrackedFinding extends IndexFinding implements Serializable,
		Comparable<TrackedFinding> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Partition the finding belongs to. This information is not serialized. */
	@XStreamOmitField
	private final String findingIndexPartition;
	 
	/** ID of this finding. */
	private final String id;

	/** Commit in which the finding was first recorded. */
	private final CommitDescriptor birth;

	/**
	 * Commit in which the finding was last recorded. May be set later, but is
	 * null as long as this finding is still alive.
	 */
	private CommitDescriptor death = null;

	/** Constructor */
	public TrackedFinding(IndexFinding finding, String id, CommitDescriptor commit, String findingIndexPartition) {
		// Only the birth commit is set here. death stays null, which marks the finding as alive.
		super(finding);
		this.id = id;
		this.birth = commit;
		this.findingIndexPartition = findingIndexPartition;
	}

	/** Constructor */
	public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birth,
			String findingIndexPartition, CommitDescriptor death) {
		this(finding, id, birth, findingIndexPartition);
		// A non-null death commit makes isAlive return false.
		this.death = death;
	}

	/** Copy constructor. */
	protected TrackedFinding(TrackedFinding other) {
		super(other);
		id = other.id;
		birth = other.birth;
		death = other.death;
		findingIndexPartition = other.findingIndexPartition;
	}

	/** Getter. */
	public String getId() {
		return id;
	}

	/** Getter. */
	public CommitDescriptor getBirthCommit() {
		return birth;
	}

	/** Getter. */
	public String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	/** Getter. */
	public CommitDescriptor getDeathCommit() {
		return death;
	}

	/** Setter. */
	public void setDeathCommit(CommitDescriptor death) {
		this.death = death;
	}
	
	/** Returns whether this finding is still alive, i.e. the death commit is null. */
	public boolean isAlive () {
		return death == null;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(TrackedFinding other) {
		// Ordering uses only the id, consistent with equals and hashCode. A null id throws here.
		return id.compareTo(other.id);
	}

	/** Returns the name of the group to which the findings belongs (incl. its category). */
	public String getQualifiedGroupName () {
		// Example: category "A" and group "B" give "A/B".
		return getCategoryName() + "/" + getGroupName();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TrackedFinding)) {
			return false;
		}

		TrackedFinding other = (TrackedFinding) obj;
		// Identity rests on the id alone. Findings with equal ids but different birth, death or
		// partition are equal.
		return Objects.equals(id, other.id);
	}
	
	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(id);
	}
}
