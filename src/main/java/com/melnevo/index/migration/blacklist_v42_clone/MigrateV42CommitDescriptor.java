package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;
import java.util.Objects;

/**
 * Frozen copy of the commit descriptor as stored by version 42, used to write migrated values. Its serialized form
 * (field names, types and serial version) must stay that of org.solmerio.engine.index.shared.CommitDescriptor.
 */
public class MigrateV42CommitDescriptor implements Serializable {

	/** Must equal the value of the original class. */
	private static final long serialVersionUID = 1;

	/** The name of the branch. */
	private final String branchName;

	/** The timestamp. */
	private final long timestamp;

	/** Constructor. */
	public MigrateV42CommitDescriptor(String branchName, long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MigrateV42CommitDescriptor)) {
			return false;
		}
		MigrateV42CommitDescriptor other = (MigrateV42CommitDescriptor) obj;
		return timestamp == other.timestamp && Objects.equals(branchName, other.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}
}
