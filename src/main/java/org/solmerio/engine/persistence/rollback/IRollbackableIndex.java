package org.solmerio.engine.persistence.rollback;

import java.util.Collections;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/** An index that rolls back its own data when its project is rolled back. */
public interface IRollbackableIndex {

	/**
	 * Removes the data newer than the rollback timestamp of its branch, given
	 * as map from branch name to timestamp (data at the timestamp stays).
	 */
	void performRollback(Map<String, Long> timestampByBranch) throws StorageException;

	/**
	 * Returns the rollback timestamp for data without branches: the earliest
	 * timestamp of all branches, <code>null</code> if there is no rollback.
	 */
	static Long getNonBranchedRollbackTimestamp(Map<String, Long> timestampByBranch) {
		if (timestampByBranch.isEmpty()) {
			return null;
		}
		return Collections.min(timestampByBranch.values());
	}
}
