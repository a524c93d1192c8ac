package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This allows to delete or add a commit (identified by an {@link CommitDescriptor}) in a project storage system
 * holding an {@link ExternalAnalysisResultIndex}.
 */
public class ExternalAnalysisResultsIndexModifier {

	/** A {@link SchemaAwareStorageSystem} for the raw project storage system */
	private final SchemaAwareStorageSystem projectStorageSystem;
	/**
	 * A {@link TransactionalStorageSystem} on the raw project storage system, whose modifications are committed at
	 * the end of a deletion or addition
	 */
	private final TransactionalStorageSystem transactionalStorageSystem;
	/**
	 * A {@link SchemaAwareStorageSystem} for the {@link #transactionalStorageSystem}
	 */
	private final SchemaAwareStorageSystem modificationStorageSystem;
	/** The {@link ExternalAnalysisResultIndex} store to read from */
	private final IStore inputResultStore;
	/** The {@link ExternalAnalysisResultIndex} store to write to */
	private final IStore outputResultStore;
	/**
	 * The name of the default branch.
	 * 
	 * For external indices, the default branch is stored as "##ext-main-branch##" in the index.
	 */
	private final String defaultBranchName;

	/**
	 * Initialize this modifier to work on the given raw project storage system
	 */
	public ExternalAnalysisResultsIndexModifier(IStorageSystem rawProjectStorageSystem) throws StorageException {
		this.projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem);
		// Reads go through the raw storage system and writes through this transactional one, so
		// until commit() the input store still holds commits that the rollback removed from the
		// output store; replay depends on this.
		this.transactionalStorageSystem = new TransactionalStorageSystem(rawProjectStorageSystem);
		this.modificationStorageSystem = new SchemaAwareStorageSystem(transactionalStorageSystem);
		// Input and output open the same store, seen before and after the pending modifications.
		this.inputResultStore = openRawExternalAnalysisResultsIndex(this.projectStorageSystem);
		this.outputResultStore = openRawExternalAnalysisResultsIndex(this.modificationStorageSystem);
		// The default branch name is read once, so every later rollback maps the same branch to
		// "##ext-main-branch##".
		this.defaultBranchName = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
	}

	/**
	 * Delete the commit from the {@link ExternalAnalysisResultIndex} available at {@link #projectStorageSystem}. Also
	 * deletes the corresponding entry in the {@link TestCoverageDeltaIndex}
	 */
	public boolean deleteExistingCommit(CommitDescriptor artificialCommitDescriptor) throws StorageException {
		ParentedCommitDescriptor artificialDeleteCommit = HistoryUtils.resolveParentedCommit(inputResultStore,
				artificialCommitDescriptor);

		// Unknown commit: nothing is rolled back or recorded for scheduling.
		if (artificialDeleteCommit == null) {
			return false;
		}

		// One tick before the deleted commit, so the rollback removes that commit as well.
		CommitDescriptor rollbackCommit = artificialDeleteCommit.cloneWithDecrementedTimestamp();
		Map<String, Long> timestampByBranch = rollbackTo(rollbackCommit);
		TestCoverageDeltaIndex index = projectStorageSystem.openProjectIndex(TestCoverageDeltaIndex.class, null);
		index.removeEntry(artificialCommitDescriptor);

		replayCommits(timestampByBranch, new IReplayFilter() {
			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor commit) {
				// Every commit after the rollback time is replayed except the deleted one.
				return !commit.equals(artificialDeleteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) {
				// Only the first parent is checked; a child whose first parent was the deleted
				// commit is reattached to all parents of the deleted commit, and other children
				// keep their parents.
				if (!commit.getParentCommits().isEmpty()
						&& artificialDeleteCommit.equals(commit.getParentCommits().get(0))) {

					return new ParentedCommitDescriptor(commit, artificialDeleteCommit.getParentCommits());
				}
				return commit;
			}
		});

		// Makes the rollback and the replay visible together; before this, the raw store is
		// unchanged.
		transactionalStorageSystem.commit();

		return true;
	}

	/**
	 * Replays all artificial commits after the given timestamps if they match the given filter. This also adjusts the
	 * parents. This allows to delete an artificial commit (see
	 * {@link #deleteExistingCommit(CommitDescriptor)}).
	 *
	 * When adding a commit (see {@link #prepareForAddition} and {@link #completeAddition}), the filter rebases the
	 * replayed commits onto the added commit.
	 */
	private void replayCommits(Map<String, Long> timestampByBranch, IReplayFilter replayFilter) throws StorageException {
		// An empty map means the branch had no commit at or after the new timestamp, so no
		// rollback ran and nothing is missing from the output store.
		if (timestampByBranch.isEmpty()) {
			// No rollback happened
			return;
		}

		List<ParentedCommitDescriptor> allArtificialCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(inputResultStore);

		// Commits are copied in their natural sort order, whatever branch they are on.
		for (ParentedCommitDescriptor artificialCommit : CollectionUtils.sort(allArtificialCommits)) {
			// Replay commits after the rollback time
			boolean needsReplay = RollbackTrigger.shouldBeDeleted(artificialCommit, timestampByBranch)
					// Skip commits rejected by the filter
					&& replayFilter.mayBeReplayed(artificialCommit);
			if (needsReplay) {
				ExternalAnalysisResultIndexUtils.copyCommit(replayFilter.adjustParent(artificialCommit), inputResultStore,
						outputResultStore);
			}
		}
	}

	/**
	 * Determine the rollback timestamps and performs the rollback on the external analysis results store. The
	 * rollback of the other indices needs to be done later via
	 * {@link #scheduleRollbackIfNeeded(String, SchemaAwareStorageSystem)}.
	 * 
	 * @return The rollback timestamps.
	 */
	private Map<String, Long> rollbackTo(CommitDescriptor rollbackCommit) throws StorageException {
		Map<String, Long> timestampByBranch = RollbackTrigger.buildRollbackTimestampForBranchMap(rollbackCommit,
				projectStorageSystem);

		// Set the artificial default branch to the rolled default branch
		if (timestampByBranch.containsKey(defaultBranchName)) {
			// Without this, uploads on the artificial default branch would survive the rollback of
			// the real default branch.
			timestampByBranch.put("##ext-main-branch##", timestampByBranch.get(defaultBranchName));
		}

		StoreRollbackUtils.performRollback(modificationStorageSystem, "external-analysis-results",
				projectStorageSystem.getSchema(), timestampByBranch);

		// Only the external results store is rolled back here; the commit is kept so
		// scheduleRollbackIfNeeded can roll back the other indices.
		rollbackCommits.add(rollbackCommit);

		return timestampByBranch;
	}

	/** Open the raw indexed store storing information about the external analysis results */
	private static IStore openRawExternalAnalysisResultsIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openStoreChecked("external-analysis-results",
				ExternalAnalysisResultIndex.class, projectStorageSystem, true, null);
	}

	/** Commits that will be rolled back or maybe are already rolled back */
	private final List<CommitDescriptor> rollbackCommits = new ArrayList<>();

	/**
	 * Schedule a rollback job if needed. Shall be called after all modifications are done.
	 * 
	 * @param projectName the name of the Melnevo project to rollback
	 * @param globalPartition the global partition which gathers all required indices for a rollback
	 * @return whether the rollback was scheduled
	 */
	public boolean scheduleRollbackIfNeeded(String projectName, SchemaAwareStorageSystem globalPartition)
			throws StorageException {
		// No deletion or out-of-order addition needed a rollback.
		if (rollbackCommits.isEmpty()) {
			return false;
		}

		List<CommitDescriptor> nonArtificialCommitDescriptors = resolveArtificialToNormalBranchName(
				rollbackCommits);
		CommitDescriptor rollbackCommit = nonArtificialCommitDescriptors.get(0);
		// With several rollback commits, the first serves as the base and all of them are carried
		// along as a RichCommitDescriptor.
		if (nonArtificialCommitDescriptors.size() > 1) {
			rollbackCommit = new RichCommitDescriptor(rollbackCommit, Collections.emptyList(),
					nonArtificialCommitDescriptors);
		}
		// The branch names were mapped back from artificial to normal names, since the job runs on
		// the project's own indices.
		JobDescriptor rollbackJob = new JobDescriptor(projectName, RollbackTrigger.class, rollbackCommit);
		globalPartition.openGlobalIndex(WorkerIndex.class, null).getExternalSchedulingAccess()
				.scheduleExternalJob(rollbackJob);

		return true;
	}

	private List<CommitDescriptor> resolveArtificialToNormalBranchName(List<CommitDescriptor> commits) {
		return CollectionUtils.map(commits,
				commit -> ExternalUploadUtils.resolveArtificialToNormalBranchName(commit, defaultBranchName));
	}

	/**
	 * Determines the parent commit for the new commit. If the new commit is not newer than the last commit on its
	 * branch, this also triggers a rollback, so that the rolled back commits can later be inserted back in order of
	 * timestamp.
	 */
	public AdditionInfo prepareForAddition(CommitDescriptor artificialWriteCommit) throws StorageException {
		ExternalAnalysisCommitInfo lastCommit = getLastCommitOnBranch(inputResultStore,
				artificialWriteCommit.getBranchName());
		// Stays empty unless a rollback runs, so completeAddition then replays nothing.
		Map<String, Long> timestampByBranch = Collections.emptyMap();

		List<CommitDescriptor> parentCommits = new ArrayList<>();

		if (lastCommit == null) {
			// This upload is the first commit on this branch. We use the newest parent available to find a suitable
			// commit.
			findBestParentCommit(artificialWriteCommit).ifPresent(parentCommits::add);
		} else if (lastCommit.getTimestamp() < artificialWriteCommit.getTimestamp()) {
			// The new commit can be easily appended to the last known one if the timestamp is newer.
			parentCommits.add(lastCommit.getCommit());
		} else {
			// At this point we know that the last known commit is newer than the commit we want to add. A rollback will
			// be required on both sides (the currently processed commit from the project index and the external uploads
			// from the store).
			CommitDescriptor rollbackCommit = ExternalUploadUtils.resolveArtificialToNormalBranchName(
					artificialWriteCommit.cloneWithDecrementedTimestamp(), defaultBranchName);

			// Collect timestamps to know which commits to replay.
			timestampByBranch = rollbackTo(rollbackCommit);

			// Add the commit after the last commit remaining in the index after the rollback.
			lastCommit = getLastCommitOnBranch(outputResultStore, artificialWriteCommit.getBranchName());
			// This lookup reads the output store, because the input store still shows the
			// rolled-back commits.
			if (lastCommit == null) {
				// No commit is left on this branch after the rollback.
				// We can still try to find a parent using the project history.
				findBestParentCommit(artificialWriteCommit).ifPresent(parentCommits::add);
			} else {
				parentCommits.add(lastCommit.getCommit());
			}
		}

		// With no parent found, the write commit gets an empty parent list.
		return new AdditionInfo(timestampByBranch,
				new ParentedCommitDescriptor(artificialWriteCommit, parentCommits));
	}

	/**
	 * @return null if the last commit could not be determined.
	 */
	private static ExternalAnalysisCommitInfo getLastCommitOnBranch(IStore store, String branchName)
			throws StorageException {
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(
				HistoryAccessOption.readHead(branchName).createStore(store,
						ExternalAnalysisResultIndexUtils.EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));

		return resultIndex.getCommitInfo();
	}

	/** Get a commit that can be used as parent commit for the write commit. */
	private Optional<CommitDescriptor> findBestParentCommit(CommitDescriptor writeCommit) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);

		// Adding one to the timestamp lets a project commit at exactly the upload's timestamp
		// count as a candidate.
		Optional<CommitDescriptor> existingCommit = commitDescriptorIndex
				.getFirstActualCommitBefore(writeCommit.cloneWithIncrementedTimestamp(), 0);
		if (existingCommit.isPresent()) {
			List<CommitDescriptor> storedHistory = commitDescriptorIndex
					.getCommitHistoryWithFirstParentCommits(existingCommit.get(), 0);

			List<ParentedCommitDescriptor> knownCommits = HistoryUtils
					.extractCommitDescriptorsFromRawBranchedStore(inputResultStore);

			// Only project history commits that also have external uploads are candidates.
			Set<CommitDescriptor> intersection = CollectionUtils.intersectionSet(storedHistory, knownCommits);
			if (!intersection.isEmpty()) {
				// Of those, the greatest in natural order is used.
				return Optional.of(Collections.max(intersection));
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the {@link SchemaAwareStorageSystem} for the {@link #modificationStorageSystem}
	 */
	public SchemaAwareStorageSystem getModificationStorageSystem() {
		return modificationStorageSystem;
	}

	/**
	 * Replays the commits which have been rolled back back into the store.
	 */
	public void completeAddition(AdditionInfo rollbackInformation) throws StorageException {
		// The early return in replayCommits still lets commit() below run, so the caller's writes
		// to the modification storage system are stored either way.
		replayCommits(rollbackInformation.timestampByBranch, new IReplayFilter() {
			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit) {
				// Don't copy the write commit itself
				return !artificialCommit.equals(rollbackInformation.artificialWriteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit) {
				// A replayed commit is a sibling of the new commit when both share the same first
				// parent.
				CommitDescriptor commitParent = artificialCommit.getFirstParentCommit();
				CommitDescriptor writeParent = rollbackInformation.artificialWriteCommit.getFirstParentCommit();
				// Such siblings are rebased to have the write commit as their only parent; every
				// other replayed commit keeps its parents.
				if (commitParent != null && commitParent.equals(writeParent)) {
					// Rebase: Change the parent to the artificial write commit.
					return new ParentedCommitDescriptor(artificialCommit,
							Collections.singletonList(rollbackInformation.artificialWriteCommit));
				} else {
					return artificialCommit;
				}
			}
		});

		transactionalStorageSystem.commit();
	}

	/** Configurable filter for the {@link ExternalAnalysisResultIndex} when replaying commits. */
	private interface IReplayFilter {

		/**
		 * Whether the given commit is suitable for replay.
		 */
		boolean mayBeReplayed(ParentedCommitDescriptor commit);

		/** Adjust the parent commit for the given commit. */
		ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit);
	}

	/**
	 * Holds information about the current rolled back state for later replay.
	 */
	public static final class AdditionInfo {

		/** The artificial commit for the modification. */
		private final ParentedCommitDescriptor artificialWriteCommit;

		/** The rollback timestamps */
		private final Map<String, Long> timestampByBranch;

		/**
		 * Created only by prepareForAddition; hand the instance unchanged to completeAddition on
		 * the same modifier, whose transaction holds the rollback.
		 */
		private AdditionInfo(Map<String, Long> timestampByBranch,
				ParentedCommitDescriptor writeCommit) {
			this.timestampByBranch = timestampByBranch;
			this.artificialWriteCommit = writeCommit;
		}

		/** Returns the artificial commit for the modification */
		public ParentedCommitDescriptor getArtificialWriteCommit() {
			return artificialWriteCommit;
		}

	}
}
