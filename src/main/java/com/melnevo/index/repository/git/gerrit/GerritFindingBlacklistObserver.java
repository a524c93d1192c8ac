/*
 * Reacts to a finding being added to or removed from the blacklist by scheduling a
 * GerritAnalysisResultUploadTrigger job for affected Gerrit review branches, so their review and
 * vote are recomputed. Both callbacks take the same path: check that the project has a connector
 * named "Gerrit", collect the project's Gerrit branches whose head holds the finding, and schedule
 * a job on the last commit of each such branch where the finding was born. Storage failures are
 * logged with one shared message and do not propagate to the caller.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.IFindingBlacklistObserver;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Observer that triggers the {@link GerritAnalysisResultUploadTrigger} if a finding is blacklisted or removed from the
 * blacklist, as this may change the vote we would post to Gerrit.
 */
public class GerritFindingBlacklistObserver implements IFindingBlacklistObserver {

	private static final String ERROR_MESSAGE = "There was a problem notifying Gerrit about the blacklist update";

	@Override
	public void onFindingAddedToBlacklist(String project, String findingId, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) {
		// Adding and removing share one path because the trigger reads the current blacklist
		// itself when it aggregates findings for the vote, so the direction of the change does not
		// matter here.
		try {
			triggerGerritUploads(project, findingId, logger, projectStorageSystem, globalStorageSystem);
		} catch (StorageException e) {
			logger.error(ERROR_MESSAGE, e);
		}
	}

	@Override
	public void onFindingRemovedFromBlacklist(String project, String findingId, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) {
		try {
			triggerGerritUploads(project, findingId, logger, projectStorageSystem, globalStorageSystem);
		} catch (StorageException e) {
			logger.error(ERROR_MESSAGE, e);
		}
	}

	/**
	 * If the given project has a Gerrit connector, schedules uploading of a review to Gerrit for each outstanding Gerrit
	 * branch containing the given {@code findingId}.
	 */
	private static void triggerGerritUploads(String project, String findingId, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Projects without a connector named "Gerrit" schedule nothing and read no further
		// indexes.
		if (!projectHasGerritConnector(projectStorageSystem)) {
			return;
		}

		Set<String> branchNames = getGerritBranchesContainingFinding(findingId, logger, projectStorageSystem);

		// Opened once before the loop; jobs are queued in the global worker index, not in the
		// project storage.
		WorkerIndex workerIndex = globalStorageSystem.openIndex(
				"worker", WorkerIndex.class, null);
		for (String branchName : branchNames) {
			// The filter in getGerritBranchesContainingFinding kept only branches where this same
			// lookup found the finding, so the value is read again here to reach its birth commit.
			TrackedFinding finding = getFindingOnBranch(findingId, branchName, projectStorageSystem, logger).get();
			// A finding born on one review branch may also be present at the head of another, e.g.
			// born on "gerrit-change-12" and present on "gerrit-change-12" and "gerrit-change-15":
			// one job is scheduled, for "gerrit-change-12" only.
			if (finding.getBirthCommit().getBranchName().equals(branchName)) {
				// only trigger the job for the branch where the blacklisted finding was created
				CommitDescriptor schedulingCommit = getLastCommitOnBranch(branchName, projectStorageSystem);
				// The trigger derives the change id from this commit's branch name and reads its
				// repository log entry, so the scheduling commit must come from the review branch
				// itself.
				JobDescriptor triggerServiceJob = new JobDescriptor(project, GerritAnalysisResultUploadTrigger.class,
						schedulingCommit);
				workerIndex.getExternalSchedulingAccess().scheduleExternalJob(triggerServiceJob);
			}
		}
	}

	/**
	 * @return the names of all outstanding, Gerrit-associated branches including the given {@code findingId}
	 *         within the given {@code projectStorageSystem}.
	 */
	private static Set<String> getGerritBranchesContainingFinding(String findingId, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = projectStorageSystem
				.openIndex("project-repositorychanges", ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// The cheap branch-name check runs first, so the per-branch index read happens only for
		// Gerrit branches; collecting into a set keeps each branch once.
		return repositoryStatus.getBranchNames().stream()
				.filter(GerritRepositoryConnection::isGerritBranch)
				.filter(branchName -> findingExistsOnBranch(findingId, branchName, projectStorageSystem, logger))
				.collect(Collectors.toSet());
	}

	private static boolean projectHasGerritConnector(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openIndex("_meta", MetaIndex.class, null);
		Optional<ConnectorConfiguration> gerritConnector = GerritAnalysisResultUploadTrigger
				.getGerritConnector(projectMetaIndex);
		return gerritConnector.isPresent();
	}

	private static CommitDescriptor getLastCommitOnBranch(String branchName,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openIndex(
				"commit-descriptors", CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> commitsForBranch = commitDescriptorIndex.getCommitsForBranch(branchName);
		// The last entry of the branch's commit list, the same entry the trigger treats as the
		// reviewed change's last commit when it builds the review.
		return CollectionUtils.getLast(commitsForBranch);
	}

	private static boolean findingExistsOnBranch(String findingId, String branchName,
			SchemaAwareStorageSystem projectStorageSystem, ILogger logger) {
		return getFindingOnBranch(findingId, branchName, projectStorageSystem, logger).isPresent();
	}

	/**
	 * @return the tracked finding with the given findingId existing on the branch with branchName of the given project,
	 *         or empty if there is none.
	 */
	private static Optional<TrackedFinding> getFindingOnBranch(String findingId, String branchName,
			SchemaAwareStorageSystem projectStorageSystem, ILogger logger) {
		try {
			// Reading at the head of the given branch makes presence reflect that branch's current
			// findings; a null value from the index becomes an empty result.
			TrackedFindingsByIdIndex trackedFindingsByIdIndex = projectStorageSystem.openIndex(
					"tracked-findings-by-id", TrackedFindingsByIdIndex.class,
					HistoryAccessOption.readHead(branchName));
			return Optional.ofNullable(trackedFindingsByIdIndex.getValue(findingId));
		} catch (StorageException e) {
			// A read failure counts as "not on this branch", so that branch is skipped while the
			// other branches are still checked.
			logger.error(ERROR_MESSAGE, e);
			return Optional.empty();
		}
	}

}
