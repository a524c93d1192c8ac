package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Allows to uncover conflicts between two {@link AnalysisJob}s.
 * 
 * For an analysis of an input commit, the individual stores that are required for a
 * particular task in that analysis are not local to the commit, but rather may have
 * different commit sources. In order to uncover conflicts it is required to know which
 * other commits wrote which of those stores in order to determine if this might have
 * caused an inconsistency.
 * 
 * Note that when applying timestamps filtering we do not need to consider the read
 * stores of a task because we assume that the timestamp of the referenced commit will
 * be scheduled at some point and the corresponding information about which stores are
 * referenced and what commit is used for them is also included in the analysis state.
 */
class AnalysisProgressRecorder implements Serializable {

	/** Version used for serialisation. */
	private static final long serialVersionUID = 1;

	/**
	 * The analysis progress state for the commit timestamps which are required to
	 * analyze, keyed by branch name.
	 */
	private final Map<String, BranchAnalysisState> branchAnalysisStates = new HashMap<>();

	/** Returns a brief overview over the internal state of the potential conflicts. */
	public String toStateString() {
		// Shows only the written stores per branch, not the completion boundaries.
		return branchAnalysisStates.toString();
	}

	/**
	 * Update the analysis state when a job finished: Register the write stores of the
	 * job at the timestamp of the input commit.
	 * 
	 * Note that the written stores are updated regardless of whether the job completed
	 * successfully. As the analysis may already have contributed to these stores, we
	 * must assume that they have been polluted and schedule new analysis jobs for
	 * conflicting commits. Otherwise the HEAD commit may reference stores which contain
	 * wrong or outdated data.
	 */
	public void updateWrittenStores(CommitDescriptor commit, Set<String> writeStores) {
		// A null commit carries no branch or timestamp, so nothing is recorded.
		if (commit == null) {
			return;
		}
		getBranchAnalysisState(commit).updateWrittenStores(commit.getTimestamp(),
				writeStores);
	}

	/** Returns the {@link BranchAnalysisState} for the branch of the given commit. */
	private BranchAnalysisState getBranchAnalysisState(CommitDescriptor commit) {
		// Creates the branch state lazily. Reset and conflict queries therefore also create an
		// entry for a branch not seen before.
		return branchAnalysisStates.computeIfAbsent(commit.getBranchName(),
				x -> new BranchAnalysisState());
	}

	/**
	 * Filter away timestamps that we will definitely not use in the future, as the
	 * corresponding commits have either been scheduled already or are known to be not
	 * relevant.
	 * 
	 * @param assignedJobs
	 *            Jobs that are assigned to workers.
	 * @param scheduledCommits
	 *            Commits that will be scheduled in the near future, and may reference
	 *            older commits from other branches for read stores etc.
	 */
	public void discardUnusedTimestamps(List<JobDescriptor> assignedJobs,
			Set<CommitDescriptor> scheduledCommits) {
		// Collects, per branch, every timestamp still referenced by an assigned job or an upcoming
		// commit. Null commits are skipped in insertCommits.
		SetMap<String, Long> usedTimestamps = new SetMap<>();
		insertCommits(CollectionUtils.map(assignedJobs, JobDescriptor::getSchedulingCommit),
				usedTimestamps);
		insertCommits(scheduledCommits, usedTimestamps);

		for (String branchName : branchAnalysisStates.keySet()) {
			BranchAnalysisState branchAnalysisState = branchAnalysisStates.get(branchName);
			// A branch with no referenced timestamp is left untouched. Its entries are neither
			// pruned nor is its boundary moved.
			if (branchAnalysisState == null || !usedTimestamps.containsCollection(branchName)) {
				continue;
			}
			branchAnalysisState.discardUnusedTimestamps(usedTimestamps.getCollection(branchName));
		}
	}

	/**
	 * Inserts the commit descriptors to a set map, sorting them by branch. This allows
	 * faster access during intersection.
	 */
	private static void insertCommits(Collection<CommitDescriptor> commits,
			SetMap<String, Long> usedTimestamps) {
		for (CommitDescriptor commit : commits) {
			if (commit == null) {
				continue;
			}
			usedTimestamps.add(commit.getBranchName(), commit.getTimestamp());
		}
	}

	/**
	 * Returns information about potential conflicts for the given job. This may also
	 * return a conflict in situations where no conflict is actually present, because the
	 * commit we analyze is before the conflict commit. In this case, the job will
	 * automatically be discarded as inconsistent once the scheduling commit is available
	 * (as the conflict commit contains newer data for some store read by the task).
	 * 
	 * @param isPriviledgedTrigger
	 *            If <code>true</code>, every conflict trigger will be reported even if
	 *            the write store intersection is empty.
	 */
	public Optional<ConflictInfo> getPotentialConflictInfo(CommitDescriptor schedulingCommit,
			Set<String> transitiveWriteStores, boolean isPriviledgedTrigger) {
		if (schedulingCommit == null) {
			return Optional.empty();
		}
		return getBranchAnalysisState(schedulingCommit).getConflictInfo(schedulingCommit,
				transitiveWriteStores, isPriviledgedTrigger);
	}

	/**
	 * Reset the analysis progress for the given commit, which will force it to re-run
	 * its analysis.
	 */
	public void reset(CommitDescriptor commit) {
		if (commit == null) {
			return;
		}
		getBranchAnalysisState(commit).reset(commit.getTimestamp());
	}

	/**
	 * The analysis progress state for a particular branch that contains information
	 * about the stores that were written at a particular timestamp.
	 */
	private static class BranchAnalysisState implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/**
		 * Contains the store names which were written at the respective timestamp.
		 * Elements must be stored in a guaranteed oder in order to determine interfering
		 * jobs as they occurred earlier than the current commit.
		 */
		private final SortedMap<Long, Set<String>> writtenStoresByTimestamp = new TreeMap<>();

		/**
		 * Contains completed commits. Each commit (of that branch) not newer than this
		 * timestamp is considered to be completed, so it does not need to be tracked
		 * individually.
		 */
		// the initial 0 sets that we start from scratch
		private long completionBoundaryTimestamp = 0;

		/**
		 * Store written stores with associated timestamp.
		 * 
		 * If the timestamp is already present, the new stores are added to it.
		 */
		public void updateWrittenStores(long timestamp, Set<String> writeStores) {
			// Writes from several jobs at the same timestamp accumulate. Stores are never removed
			// here.
			writtenStoresByTimestamp.computeIfAbsent(timestamp, x -> new HashSet<>())
					.addAll(writeStores);
		}

		/**
		 * Resets the analysis state when a job is reset: keeps only the given timestamp
		 * and moves the completion boundary right before it.
		 */
		public void reset(long timestamp) {
			// Drops all entries both before and after the timestamp. Moving the boundary to
			// timestamp - 1 means the reset commit itself is no longer considered completed. For
			// example, resetting at 100 sets the boundary to 99.
			writtenStoresByTimestamp.keySet().retainAll(Collections.singleton(timestamp));
			completionBoundaryTimestamp = timestamp - 1;
		}

		/**
		 * Returns the information about potential conflicts for a particular job.
		 * 
		 * This may also return a conflict in situations where no actual conflict is
		 * present, for example when the timestamp of the commit to analyze is before the
		 * intersecting commit timestamp.
		 * 
		 * @param isPriviledgedTrigger
		 *            If <code>true</code>, we will consider all write store timestamps
		 *            completion timestamps as relevant, independent if they have a
		 *            non-empty write set intersected to the transitive write stores.
		 */
		public Optional<ConflictInfo> getConflictInfo(CommitDescriptor schedulingCommit,
				Set<String> transitiveWriteStores, boolean isPriviledgedTrigger) {
			// The TreeMap iterates in ascending order, so the earliest newer conflicting timestamp
			// is reported first.
			for (long timestamp : writtenStoresByTimestamp.keySet()) {
				Set<String> writeIntersection = CollectionUtils
						.intersectionSet(writtenStoresByTimestamp.get(timestamp), transitiveWriteStores);
				// For a privileged trigger any newer write counts. The reported intersection may
				// then be empty.
				boolean hasWriteOverlap = isPriviledgedTrigger || !writeIntersection.isEmpty();
				// Only writes strictly newer than the scheduling commit can have overwritten data
				// the job relies on.
				if (timestamp > schedulingCommit.getTimestamp() && hasWriteOverlap) {
					return Optional.of(new ConflictInfo(
							new CommitDescriptor(schedulingCommit.getBranchName(), timestamp),
							writeIntersection));
				}
			}

			// At or below the boundary, the per-timestamp writes may already have been discarded,
			// so every store is reported as possibly conflicting. With the initial boundary of 0,
			// only timestamps of 0 or less hit this case.
			if (schedulingCommit.getTimestamp() <= completionBoundaryTimestamp) {
				return Optional.of(new ConflictInfo(
						new CommitDescriptor(schedulingCommit.getBranchName(), completionBoundaryTimestamp),
						Collections
								.singleton(ConflictInfo.ALL_STORES)));
			}

			return Optional.empty();
		}

		/**
		 * Here we get a set of timestamps that are scheduled currently and potentially
		 * the HEAD commits of multiple other branches that referenced this branch. All
		 * those timestamps are important, so we keep them as well as the last entry.
		 */
		public void discardUnusedTimestamps(Set<Long> usedTimestamps) {
			// With no entries there is no first key to derive a boundary from, so the boundary
			// stays as it is.
			if (writtenStoresByTimestamp.isEmpty()) {
				return;
			}

			Long maxTimestamp = writtenStoresByTimestamp.lastKey();
			// Always keeping the latest entry guarantees the map is non-empty after retainAll, so
			// firstKey below cannot throw.
			usedTimestamps.add(maxTimestamp);

			writtenStoresByTimestamp.keySet().retainAll(usedTimestamps);

			// Example: with keys {10, 20, 30} and used {20}, the keys {20, 30} remain and the
			// boundary becomes 19.
			completionBoundaryTimestamp = writtenStoresByTimestamp.firstKey() - 1;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return writtenStoresByTimestamp.toString();
		}
	}

	/**
	 * Information about a conflict with a {@link #conflictCommit} and overlapping stores
	 * where both jobs potentially wrote.
	 */
	public static class ConflictInfo {

		/**
		 * Special placeholder used in the {@link ConflictInfo#getWriteIntersection()}
		 * set.
		 */
		public static final String ALL_STORES = "#all#";

		/**
		 * The commit that triggers the conflict. Note that this is not always the
		 * current HEAD of the corresponding branch, but may be a commit from the past.
		 */
		private final CommitDescriptor conflictCommit;

		/** Store identifiers where the two jobs could have interfered. */
		private final Set<String> writeIntersection;

		/** Constructor. */
		public ConflictInfo(CommitDescriptor commitDescriptor, Set<String> writeIntersection) {
			// The commit and the set are stored as given. The set may contain ALL_STORES or be
			// empty.
			conflictCommit = commitDescriptor;
			this.writeIntersection = writeIntersection;
		}

		/** @see #conflictCommit */
		public CommitDescriptor getConflictCommit() {
			return conflictCommit;
		}

		/** @see #writeIntersection */
		public Set<String> getWriteIntersection() {
			return writeIntersection;
		}
	}
}
