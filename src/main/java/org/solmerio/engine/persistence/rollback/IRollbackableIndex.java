package org.solmerio.engine.persistence.rollback;

import java.util.Map;

import org.solmerio.engine.index.repository.PreCommitUtils;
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
	 * timestamp of all branches but the pre-commit branches (whose data is
	 * branched only), <code>null</code> if there is no rollback.
	 */
	static Long getNonBranchedRollbackTimestamp(Map<String, Long> timestampByBranch) {
		return timestampByBranch.entrySet().stream().filter(entry -> !PreCommitUtils.isPrecommitBranch(entry.getKey()))
				.map(Map.Entry::getValue).min(Long::compare).orElse(null);
	}
}
