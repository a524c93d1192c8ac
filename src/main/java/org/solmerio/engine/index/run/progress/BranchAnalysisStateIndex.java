package org.solmerio.engine.index.run.progress;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index to store the analysis state for each branch.
 */
@AIndex(name = BranchAnalysisStateIndex.INDEX_NAME)
public class BranchAnalysisStateIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Index id */
	protected static final String INDEX_NAME = "branch-analysis-state-index";

	/** Key for the timestamp associated with the latest overall head commit */
	private static final String LATEST_OVERALL_HEAD_TIMESTAMP = "###latest-overall-head-timestamp###";

	/** Constructor. */
	public BranchAnalysisStateIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {

		PairList<String, Serializable> values = new PairList<String, Serializable>();

		for (String branch : timestampByBranch.keySet()) {
			// Every branch being rolled back is marked ROLLBACK_ANALYSIS at its target timestamp.
			values.add(branch, new AnalysisState(timestampByBranch.get(branch), EAnalysisState.ROLLBACK_ANALYSIS));
		}

		// Computed before the write, so the scan still sees the stored pre-rollback states. Both
		// branch states and head timestamp go out in one store call.
		values.add(LATEST_OVERALL_HEAD_TIMESTAMP, computeLatestOverallHeadTimestamp(timestampByBranch));

		setValues(values);
	}

	/**
	 * Computes the latest overall head timestamp, after the rollback.
	 */
	private Long computeLatestOverallHeadTimestamp(Map<String, Long> timestampByBranch) throws StorageException {

		// Starts at 0, so an index with no branch entries yields 0.
		Long latestTimestamp = 0L;

		for (Pair<String, AnalysisState> entry : getAllEntries()) {
			Long timestamp = entry.getSecond().getTimestamp();
			String branchName = entry.getFirst();

			// A rolled-back branch counts with its new timestamp, not its stored one; e.g. stored
			// 500, rolled back to 300, counts as 300.
			if (timestampByBranch.containsKey(branchName)) {
				timestamp = timestampByBranch.get(branchName);
			}

			if (timestamp > latestTimestamp) {
				latestTimestamp = timestamp;
			}
		}

		return latestTimestamp;

	}

	/** Returns all entries in the index (except for special values). */
	private PairList<String, AnalysisState> getAllEntries() throws StorageException {
		PairList<String, byte[]> rawValues = StorageUtils.listStringKeysAndValues(store);
		@SuppressWarnings("unchecked")
		PairList<String, AnalysisState> values = new PairList<>();
		for (Pair<String, byte[]> entry : rawValues) {
			String key = entry.getFirst();
			// The special key holds a Long, not an AnalysisState, so it is skipped rather than
			// deserialized as a branch.
			if (!key.equals(LATEST_OVERALL_HEAD_TIMESTAMP)) {
				values.add(key, StorageUtils.deserialize(entry.getSecond()));
			}
		}
		return values;
	}

	/** Sets the values from <b>values</b>. */
	private void setValues(PairList<String, Serializable> values) throws StorageException {
		PairList<String, byte[]> rawValues = new PairList<>();
		for (Pair<String, Serializable> entry : values) {
			rawValues.add(entry.getFirst(), StorageUtils.serialize(entry.getSecond()));
		}
		store.putWithStrings(rawValues);
	}

	/**
	 * Returns the {@link AnalysisState} for the given branch.
	 */
	public AnalysisState getAnalysisState(String branch) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(branch));
	}

	/** Sets the finished commits for their respective branches. */
	public void setFinishedCommits(PairList<CommitDescriptor, EAnalysisState> commitStates) throws StorageException {
		// An empty batch returns before any read or write, so the stored head timestamp stays
		// unchanged.
		if (commitStates.isEmpty()) {
			return;
		}

		// Keyed by branch name: if several commits of one branch are in the batch, the last one in
		// list order wins.
		Map<String, Serializable> values = new HashMap<>();
		// Read once for the whole batch. Once the special key is in the map, later commits are
		// compared against it, so the result is the maximum over stored value and batch.
		Long latestTimestamp = getLatestOverallAnalysedTimestamp();
		for (Pair<CommitDescriptor, EAnalysisState> state : commitStates) {
			CommitDescriptor commit = state.getFirst();

			values.put(commit.getBranchName(), new AnalysisState(commit.getTimestamp(), state.getSecond()));
			addLatestOverallHeadCommit(latestTimestamp, commit, values);
		}

		setValues(new PairList<String, Serializable>(values));
	}

	/**
	 * Adds the latest overall head commit to the values, if the commit timestamp is greater than the previous latest
	 * commit.
	 */
	private static void addLatestOverallHeadCommit(Long latestTimestamp, CommitDescriptor commit,
			Map<String, Serializable> values) {
		// Example: stored 100, commits at 150 then 120 gives 150; a lone commit at 90 puts
		// nothing, keeping 100. A null stored value lets the first commit set it.
		Long previousTimestamp = (Long) values.getOrDefault(LATEST_OVERALL_HEAD_TIMESTAMP, latestTimestamp);
		if (previousTimestamp == null || previousTimestamp < commit.getTimestamp()) {
			values.put(LATEST_OVERALL_HEAD_TIMESTAMP, commit.getTimestamp());
		}
	}

	/** Returns the timestamp of the latest overall analyzed commit. */
	public Long getLatestOverallAnalysedTimestamp() throws StorageException {
		return StorageUtils.deserialize(store.getWithString(LATEST_OVERALL_HEAD_TIMESTAMP));
	}
}
