package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Privileged {@link ITrigger} that is run before all other jobs in a rollback case and rolls back the data. This class
 * does not have a specification annotation and should therefore not be used directly by users.
 */
public class RollbackTrigger extends PrivilegedTriggerBase {

	/** Will perform the rollback for all branches */
	public static final String ALL_BRANCHES = "#all-branches#";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem projectStorage = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()));

		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		// The scheduling commit's branch and timestamp define the rollback target, so a job
		// without one cannot run.
		CCSMAssert.isNotNull(schedulingCommit, "May not perform rollback without commit!");
		Map<String, Long> timestampForBranch = buildRollbackTimestampForBranchMap(schedulingCommit, projectStorage);
		getLogger().info("Performing rollback to " + schedulingCommit);
		// Uses the cut-offs after the consistency pass, which may be earlier than the requested
		// ones.
		StoreRollbackUtils.performRollback(projectStorage, timestampForBranch);

		// The output commit records the cut-offs that were actually applied, not the requested
		// target.
		jobDescriptor.setOutputCommit(buildOutputCommit(timestampForBranch));
	}

	/** Builds the {@link CommitDescriptor} corresponding to the provided rollback to timestamps. */
	private static CommitDescriptor buildOutputCommit(Map<String, Long> timestampForBranch) {
		List<CommitDescriptor> commits = CollectionUtils.map(timestampForBranch.entrySet(),
				entry -> new CommitDescriptor(entry.getKey(), entry.getValue()));
		// An empty cut-off map yields a null output commit.
		if (commits.isEmpty()) {
			return null;
		}
		if (commits.size() == 1) {
			return commits.get(0);
		}
		// With several branches, the first entry in the map's iteration order becomes the main
		// commit, and all entries are passed as hints.
		return new RichCommitDescriptor(commits.get(0), Collections.emptyList(), commits);
	}

	/**
	 * Builds the map from branch names to timestamps to perform the rollback against. This is a map from branch name to
	 * cut off timestamp, such that any commit on a branch more recent than its cut-off timestamp needs to be deleted.
	 */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(CommitDescriptor schedulingCommit,
			SchemaAwareStorageSystem projectStorage) throws StorageException {
		// A precommit branch only ever rolls back itself, at the requested timestamp; the commit
		// history and the consistency pass are skipped.
		if (PreCommitUtils.isPrecommitBranch(schedulingCommit.getBranchName())) {
			return Collections.singletonMap(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorage.openProjectIndex(CommitDescriptorIndex.class,
				null);
		List<ParentedCommitDescriptor> allCommits = commitDescriptorIndex.getAllCommits();
		// Commits from the commit trees are added so that their adjusted timestamps also take part
		// in the consistency check.
		allCommits.addAll(extractCommitsFromCommitTrees(projectStorage));

		// this map contains the new highwater mark for all the branches that have to be reverted
		Map<String, Long> timestampForBranch = prepareTimestampByBranchname(schedulingCommit, allCommits);

		ensureRollbackConsistency(timestampForBranch, allCommits);
		return timestampForBranch;
	}

	/**
	 * Extracts all {@link ParentedCommitDescriptor}s from the {@link CommitTreeIndex}s found in this
	 * {@link SchemaAwareStorageSystem}
	 */
	private static List<ParentedCommitDescriptor> extractCommitsFromCommitTrees(
			SchemaAwareStorageSystem projectStorage) throws StorageException {
		List<ParentedCommitDescriptor> allCommits = new ArrayList<>();
		IndexSchema schema = projectStorage.getSchema();
		for (String storeName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(storeName);
			if (!entry.getIndexClass().equals(CommitTreeIndex.class.getName())) {
				continue;
			}
			CommitTreeIndex commitTreeIndex = projectStorage.openProjectIndex(CommitTreeIndex.class, storeName, null);
			for (CommitTreeNode node : commitTreeIndex.loadTree().getAllNodes()) {
				// Nodes without an adjusted timestamp are not added as commits, although they can
				// still appear as parents of other commits.
				if (node.getAdjustedTimestamp().isPresent()) {
					ParentedCommitDescriptor commit = new ParentedCommitDescriptor(
							getAdjustedCommitDescriptor(node),
							CollectionUtils.map(node.getParents(), RollbackTrigger::getAdjustedCommitDescriptor));
					allCommits.add(commit);
				}
			}
		}
		return allCommits;
	}

	/** Returns an {@link CommitDescriptor} for the given node using its adjusted timestamp (if available) */
	private static CommitDescriptor getAdjustedCommitDescriptor(CommitTreeNode node) {
		if (node.getAdjustedTimestamp().isPresent()) {
			return node.getAdjustedCommitDescriptor();
		}
		return new CommitDescriptor(node.getRevision().getBranchName(), node.getOriginalTimestamp());
	}

	/** Initialize timestamp cutoffs from rollback hints. */
	private static Map<String, Long> prepareTimestampByBranchname(CommitDescriptor schedulingCommit,
			List<ParentedCommitDescriptor> allCommits) {
		Map<String, Long> timestampForBranch = new HashMap<>();
		// Every branch that has at least one known commit gets the same cut-off. Branches without
		// commits get no entry and are therefore not rolled back.
		if (ALL_BRANCHES.equals(schedulingCommit.getBranchName())) {
			allCommits.stream().map(CommitDescriptor::getBranchName).distinct()
					.forEach(branchName -> timestampForBranch.put(branchName, schedulingCommit.getTimestamp()));
		} else {
			// if a do-over commit is set, we just set the rollback hint
			if (!(schedulingCommit instanceof RollbackRequestedCommitDescriptor)) {
				// For a rollback request, the scheduling commit's own branch is not added; only
				// its hints set cut-offs.
				timestampForBranch.put(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
			}

			if (schedulingCommit instanceof RichCommitDescriptor) {
				for (CommitDescriptor commit : ((RichCommitDescriptor) schedulingCommit).getSchedulingHints()) {
					// putIfAbsent lets the scheduling commit's own cut-off win over a hint on the
					// same branch, and the first hint win among hints.
					timestampForBranch.putIfAbsent(commit.getBranchName(), commit.getTimestamp());
				}
			}
		}
		return timestampForBranch;
	}

	/**
	 * Ensures that a rollback never deletes commits that are neccessary for faithfully rebuilding the target state.
	 */
	private static void ensureRollbackConsistency(Map<String, Long> timestampForBranch,
			List<ParentedCommitDescriptor> allCommits) {
		// note that we are not trying to minimize the number of deleted revisions and thus take this iterative approach
		boolean changed = true;
		// Repeats until nothing changes. Each change turns a kept commit into a deleted one, and
		// cut-offs only ever decrease, so the loop ends.
		while (changed) {
			changed = false;
			for (ParentedCommitDescriptor commit : allCommits) {
				/* Currently deleted skip - we do not have to check */
				if (shouldBeDeleted(commit, timestampForBranch)) {
					continue;
				}
				/* If we delete a parent make sure to exclude this commit from the rollback as well */
				if (shouldAnyBeDeleted(commit.getParentCommits(), timestampForBranch)) {
					changed = true;
					// A kept commit with a deleted parent is itself deleted. Example: a commit on
					// B at 150 whose parent is deleted lowers B's cut-off to 149. A branch that
					// had no entry gains one here.
					timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp() - 1, Math::min);
				}
			}
		}
	}

	/**
	 * Returns whether any of the given {@link CommitDescriptor} with respect to the given cut-off timestamps is after the
	 * corresponding branches' cut-off timestamp
	 */
	private static boolean shouldAnyBeDeleted(Collection<CommitDescriptor> commits,
			Map<String, Long> timestampForBranch) {
		for (CommitDescriptor commit : commits) {
			if (shouldBeDeleted(commit, timestampForBranch)) {
				return true;
			}
		}
		return false;
	}

	/** Return order index */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	/** Return the post-trigger scheduler action. */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DISCARD_PENDING_FUTURE_JOBS;
	}

	/** Return concurrency. */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ROLLBACK_ISOLATED;
	}

	/** Obtain expected cost of rollback trigger. */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * Returns whether a commit should be deleted by this rollback, based on the provided cutoff timestamp.
	 */
	public static boolean shouldBeDeleted(CommitDescriptor commit, Map<String, Long> timestampByBranch) {
		Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
		// Branches without a cut-off are never deleted, and a commit exactly at the cut-off is
		// kept.
		return cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp;
	}
}
