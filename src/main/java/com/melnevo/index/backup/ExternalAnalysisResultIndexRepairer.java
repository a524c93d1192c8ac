package com.melnevo.index.backup;

import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;
import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Checks and repairs the raw store of the external analysis results index after the commits of a backup were copied
 * into it. A branch is consistent if all its commits lie on the first-parent chain of its newest commit and its head
 * is that commit; commits of the backup that interleave with the existing ones break that chain.
 */
public class ExternalAnalysisResultIndexRepairer {

	/** Name of the store of the external analysis results index. */
	private static final String STORE_NAME = "external-analysis-results";

	/**
	 * Returns for each inconsistent branch of the store the timestamp of its oldest inconsistent commit: a commit that
	 * is not on the first-parent chain of the newest commit of the branch, or that is newer than the head the store
	 * names for the branch. Each such commit is logged.
	 */
	public static Map<String, Long> validateStore(CompressingStore store, ILogger logger) throws StorageException {
		ListMap<String, ParentedCommitDescriptor> commitsByBranch = new ListMap<>();
		for (ParentedCommitDescriptor commit : HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(store)) {
			commitsByBranch.add(commit.getBranchName(), commit);
		}

		Map<String, Long> inconsistentCommitsByBranch = new HashMap<>();
		for (String branch : commitsByBranch.getKeys()) {
			List<ParentedCommitDescriptor> branchCommits = commitsByBranch.getCollection(branch);
			Set<CommitDescriptor> chain = collectFirstParentChain(branchCommits, branch);
			long headTimestamp = BranchedStoreUtils.getLatestTimestampForBranch(store, branch);
			for (ParentedCommitDescriptor commit : branchCommits) {
				if (chain.contains(commit) && commit.getTimestamp() <= headTimestamp) {
					continue;
				}
				logger.warn("Commit " + commit + " of the external analysis results does not follow the history of "
						+ branch);
				inconsistentCommitsByBranch.merge(branch, commit.getTimestamp(), Math::min);
			}
		}
		return inconsistentCommitsByBranch;
	}

	/** Returns the commits of the branch reached from its newest commit by following the first parents on the branch. */
	private static Set<CommitDescriptor> collectFirstParentChain(List<ParentedCommitDescriptor> branchCommits,
			String branch) {
		Map<CommitDescriptor, ParentedCommitDescriptor> commits = new HashMap<>();
		ParentedCommitDescriptor current = null;
		for (ParentedCommitDescriptor commit : branchCommits) {
			commits.put(commit, commit);
			if (current == null || commit.getTimestamp() > current.getTimestamp()) {
				current = commit;
			}
		}

		Set<CommitDescriptor> chain = new HashSet<>();
		while (current != null && chain.add(current)) {
			CommitDescriptor parent = current.getFirstParentCommit();
			if (parent == null || !branch.equals(parent.getBranchName())) {
				break;
			}
			current = commits.get(parent);
		}
		return chain;
	}

	/** Removes from the store, on each of the given branches, the commits from the given timestamp on. */
	public static void performRollbackForInconsistentBranches(CompressingStore store,
			Map<String, Long> inconsistentCommitsByBranch) throws StorageException {
		Map<String, Long> rollbackTimestampByBranch = new HashMap<>();
		inconsistentCommitsByBranch.forEach((branch, timestamp) -> rollbackTimestampByBranch.put(branch, timestamp - 1));
		BranchedStoreUtils.performRollback(store, rollbackTimestampByBranch);
	}

	/**
	 * Adds the commits of the imported store on the given branches, from the given timestamps on, one by one in the
	 * order of their timestamps to the external analysis results of the project, each after the commit that precedes
	 * it there. Commits of the project that are newer are replayed after it, and the rollback of the project's
	 * analysis is scheduled.
	 */
	public static void merge(Map<String, Long> inconsistentCommitsByBranch, CompressingStore importedStore,
			IStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, String project,
			ILogger logger) throws StorageException {
		List<CommitDescriptor> commitsToAdd = new ArrayList<>();
		for (ParentedCommitDescriptor commit : HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(importedStore)) {
			Long firstTimestamp = inconsistentCommitsByBranch.get(commit.getBranchName());
			if (firstTimestamp != null && commit.getTimestamp() >= firstTimestamp) {
				commitsToAdd.add(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()));
			}
		}

		for (CommitDescriptor commit : commitsToAdd) {
			logger.info("Merging imported external analysis results of commit " + commit + " into project " + project);
			ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
					projectStorageSystem);
			ExternalAnalysisResultsIndexModifier.AdditionInfo additionInfo = modifier.prepareForAddition(commit);
			ExternalAnalysisResultIndexUtils.copyCommit(additionInfo.getArtificialWriteCommit(), importedStore,
					new CompressingStore(modifier.getModificationStorageSystem().openStore(STORE_NAME)));
			modifier.completeAddition(additionInfo);
			modifier.scheduleRollbackIfNeeded(project, globalStorageSystem);
		}
	}
}
