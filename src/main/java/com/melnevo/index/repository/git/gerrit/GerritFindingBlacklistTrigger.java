/*
 * Reacts to commits on Gerrit review branches during live analysis by loading the blacklist commit
 * staged for that revision and uploading the analysis results to Gerrit. process() checks its
 * preconditions in order (a Gerrit connector exists, the analysis is live, the branch is a Gerrit
 * branch) and returns null whenever one fails. It then looks up the commit tree node to recover
 * the original timestamp under which the blacklist commit was staged. It opens the staging index
 * at that commit and passes the commit to processBlacklistCommit, which keeps the vote-relevant
 * events and runs the uploader.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

@ASolmeRioProcessor(description = "Triggered on every (un-)blacklisting commit for a Gerrit project")
public class GerritFindingBlacklistTrigger extends GerritTriggerBase {

	/**
	 * Logged when a tracked finding cannot be read in getFindingOnBranch; that failure drops the
	 * event instead of aborting the upload.
	 */
	private static final String ERROR_MESSAGE = "There was a problem notifying Gerrit about the blacklist update";
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-commit-tree", attribute = "delta", description = "The delta for changes retrieved from the repository")
	public KeyDelta commitTreeDelta;

	@ASolmeRioFieldParameter(parameter = "finding-blacklist-commit-tree", attribute = "r-index", description = "The commit tree of the blacklisting commits")
	public CommitTreeIndex commitTreeIndex;

	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor currentCommit;

	@ASolmeRioFieldParameter(parameter = "finding-blacklist-staging", attribute = "raw-store", description = "The finding blacklist staging index")
	public IStore findingBlacklistRawStore;

	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index", description = "The meta index")
	public MetaIndex projectMetaIndex;

	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "r-index", description = "The project repository change index")
	public ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	@Override
	public Object process() throws SolmeRioException {
		// if the project has no Gerrit connector, ignore blacklisting commits
		if (!projectHasGerritConnector()) {
			return null;
		}
		// Blacklist changes outside live analysis produce no Gerrit feedback.
		if (analysisProgressIndex.getAnalysisState() != EAnalysisState.LIVE_ANALYSIS) {
			return null;
		}

		// only commits on Gerrit branches are relevant
		if (!GerritRepositoryConnection.isGerritBranch(currentCommit.getBranchName())) {
			return null;
		}

		// get the blacklist commit, staged at the original timestamp of the commit's node
		ICommitTreeNode node = commitTreeIndex.loadTree()
				.getNodeByBranchAndAdjustedTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp());
		// The current commit carries the node's adjusted timestamp, but the staging index is
		// addressed by branch and the node's original timestamp, so the descriptor is rebuilt from
		// the node.
		FindingBlacklistCommit findingBlacklistCommit = openFindingBlacklistStagingIndex(
				new CommitDescriptor(currentCommit.getBranchName(), node.getOriginalTimestamp()),
				findingBlacklistRawStore).getCommitInfo();
		// A Gerrit-branch commit with no staged blacklist commit is treated as an error rather
		// than silently skipped.
		if (findingBlacklistCommit == null) {
			throw new SolmeRioException("No blacklist commit found for commit " + currentCommit);
		}
		processBlacklistCommit(findingBlacklistCommit);
		return null;
	}

	/**
	 * Uploads the analysis results for the blacklisting commit to Gerrit.
	 */
	private void processBlacklistCommit(FindingBlacklistCommit findingBlacklistCommit)
			throws StorageException, SolmeRioException {
		// With the yellow-ignoring option on, events whose findings are not red are already
		// removed here, so they never trigger an upload.
		Collection<FindingBlacklistEvent> votingRelevantBlacklistEvents = retainVotingRelevantEvents(
				findingBlacklistCommit);

		// branchName is the same for every event, so only the first relevant event gets through
		// this set and at most one upload happens per call. For example, three events on
		// gerrit-change-42 give one upload carrying the first event's serialized form. No events
		// means no upload.
		Set<String> scheduledBranches = new HashSet<String>();
		String branchName = findingBlacklistCommit.getCommit().getBranchName();

		for (FindingBlacklistEvent findingBlacklistEvent : votingRelevantBlacklistEvents) {
			if (!scheduledBranches.add(branchName)) {
				continue;
			}
			// The upload is anchored to the last viable commit on the review branch, not to the
			// blacklisting commit itself.
			Optional<ParentedCommitDescriptor> schedulingCommit = GerritUtils.getLastCommitOnBranch(
					commitDescriptorIndex.getCommitsForBranch(branchName), repositoryLogIndex);
			// The branch is already in the set at this point, so the remaining events are skipped
			// as well, not retried.
			if (!schedulingCommit.isPresent()) {
				getLogger().error("Could not find viable commit on branch of: " + schedulingCommit);
				continue;
			}
			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled, isIgnoreYellowFindingsForCommentsEnabled,
					isDetailedLineCommentsEnabled);
			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
					schedulingCommit.get(), projectName, findingBlacklistEvent.serialize(), reviewLabel,
					ERestClientAuthenticationMode.fromId(restClientAuthenticationModeName), commitDescriptorIndex,
					repositoryLogIndex, repositoryLogFileIndex, getTrackedFindingsByIdIndex(branchName),
					findingChurnListIndex, findingBlacklistIndex, rawElementHistoryStore,
					gerritConfigurationParameters, Optional.ofNullable(BaseUrlOption.getBaseUrl(serverOptionIndex)),
					getAccountCredentials(), getLogger());
			gerritAnalysisResultUploader.execute();
		}
	}

	private Collection<FindingBlacklistEvent> retainVotingRelevantEvents(FindingBlacklistCommit commit) {
		// With the option off, every blacklist event counts as vote-relevant.
		if (!isIgnoreYellowFindingsForVotesEnabled) {
			return commit.getBlacklistEvents();
		}
		String branchName = commit.getCommit().getBranchName();
		return CollectionUtils.filter(commit.getBlacklistEvents(), findingBlacklistEvent -> {
			Optional<TrackedFinding> finding = getFindingOnBranch(findingBlacklistEvent.getFindingId(), branchName);
			// Events for findings that are unknown on the branch, or that could not be loaded, are
			// excluded along with yellow ones.
			return finding.isPresent() && finding.get().getAssessment() == ETrafficLightColor.RED;
		});
	}

	/**
	 * Opens the staging index storing the blacklisting commit for that
	 * revision.
	 */
	public static FindingBlacklistStagingIndex openFindingBlacklistStagingIndex(CommitDescriptor currentCommit,
			IStore findingBlacklistRawStore) throws StorageException {
		String branch = currentCommit.getBranchName();
		long timestamp = currentCommit.getTimestamp();
		// The commit name combines branch and timestamp, so the returned index is a view of the
		// raw store limited to that one commit.
		byte[] commitName = BranchedStoreUtils.createCommitName(branch, timestamp);
		return new FindingBlacklistStagingIndex(new BranchCommitReadingStore(findingBlacklistRawStore, commitName));
	}

	private boolean projectHasGerritConnector() throws StorageException {
		List<ConnectorConfiguration> gerritConnectors = GerritAnalysisResultUploadTrigger
				.getAllGerritConnectors(projectMetaIndex);
		return !gerritConnectors.isEmpty();
	}

	private Optional<TrackedFinding> getFindingOnBranch(String findingId, String branchName) {
		try {
			TrackedFindingsByIdIndex trackedFindingsByIdIndex = getTrackedFindingsByIdIndex(branchName);
			// A finding that is missing from the index yields an empty Optional, not an exception.
			return Optional.ofNullable(trackedFindingsByIdIndex.getValue(findingId));
		} catch (StorageException e) {
			getLogger().error(ERROR_MESSAGE, e);
			return Optional.empty();
		}
	}
}
