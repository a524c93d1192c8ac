package com.melnevo.index.issues;

import org.solmerio.engine.persistence.index.IProjectIndex;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the issues loaded from the project's issue trackers, keyed by issue id. */
@AIndex(name = "issues")
public class IssueIndex extends ChangeTrackingValueIndexBase<MelnevoIssue> implements IProjectIndex {

	/** Constructor. */
	public IssueIndex(IStore store) {
		super(store);
	}

	/** Sets the time of the last change of the issues, e.g. the newest update of the synchronized issues. */
	@Override
	public void setLastChangeTimestamp(long timestamp) throws StorageException {
		super.setLastChangeTimestamp(timestamp);
	}

	/** Returns those of the given keys that hold an issue in this index. */
	public Set<String> getContainedKeys(List<String> keys) throws StorageException {
		Set<String> containedKeys = new HashSet<>();
		for (String key : removeHidden(keys)) {
			if (getValue(key) != null) {
				containedKeys.add(key);
			}
		}
		return containedKeys;
	}

	/** Returns the given keys without the hidden ones, i.e. those the index keeps for itself. */
	public List<String> removeHidden(List<String> keys) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			if (!isInternalKey(key)) {
				result.add(key);
			}
		}
		return result;
	}
}
