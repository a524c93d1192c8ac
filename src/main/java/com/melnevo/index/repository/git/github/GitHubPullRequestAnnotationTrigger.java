/*
 * Posts a GitHub commit status on pull request revisions, reporting how many findings the pull
 * request would add compared with its target branch. isRelevantLogEntry accepts only log entries
 * that have merge request info. For each such entry, performVoting finds the latest commit of the
 * target branch, computes the finding delta against it, drops blacklisted findings, optionally
 * counts only red findings, and sends a success or error status. Both relevance checks and voting
 * read the indexes opened in openIndexes, so those must be opened before either runs.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.merge_request.MergeRequestFindingChurnCalculator;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.egit.github.core.CommitStatus;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CommitService;

/**
 * Trigger to annotate vote / status in GitHub upon a pull request
 */
public class GitHubPullRequestAnnotationTrigger extends CommitVotingTriggerBase {

	/**
	 * Set in openIndexes and null until then; isRelevantLogEntry and performVoting both read it.
	 */
	private MergeRequestIndex mergeRequestIndex;
	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	protected void openIndexes() throws StorageException {
		super.openIndexes();
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
	}

	@Override
	protected void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException {
		// get() throws if the revision has no merge request info; isRelevantLogEntry returns true
		// only when that info is present.
		MergeRequestIndex.MergeRequestInfo mergeRequestInfo = mergeRequestIndex
				.getMergeRequestInfo(repositoryLogEntry.getRevision()).get();

		Optional<ParentedCommitDescriptor> targetCommit = commitDescriptorIndex
				.getLatestCommitForBranch(mergeRequestInfo.getTargetBranch());

		// If no commit is known yet for the target branch, no status is posted at all.
		if (targetCommit.isEmpty()) {
			return;
		}

		try {
			List<TrackedFinding> addedFindings = determineAddedFindings(analysisCommit, targetCommit.get());
			createCommitStatus(getAddedFindingsCountForVoting(connector, addedFindings), analysisCommit,
					targetCommit.get(), repositoryLogEntry, connector);
		} catch (ServiceException e) {
			// A failed delta calculation is only logged and no status is sent; StorageException is
			// not caught here and propagates.
			getLogger().error("Failed to determine added findings: " + e.getMessage(), e);
		}
	}

	/**
	 * Determines all added findings in this pull request, with blacklisted
	 * findings removed.
	 */
	private List<TrackedFinding> determineAddedFindings(CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit) throws StorageException, ServiceException {
		String projectName = jobDescriptor.getProjectName();

		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(projectName));
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(projectName, projectStorageSystem,
				rootStorageSystemProvider, getLogger());

		// Default filter settings are used, so the delta is not narrowed by user-specific finding
		// filters.
		FindingDelta findingDelta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(analysisCommit,
				targetCommit, new FindingsFilterSettings(), calculationInfo);

		List<TrackedFinding> addedFindings = findingDelta.getAddedFindings();
		return applyBlacklisting(analysisCommit, addedFindings);
	}

	/**
	 * Applies finding blacklisting to the list of added findings, so that
	 * blacklisted findings are not counted in the vote.
	 */
	private List<TrackedFinding> applyBlacklisting(CommitDescriptor analysisCommit,
			List<TrackedFinding> addedFindings) throws StorageException {
		// Reads the blacklist at the head of the analysis commit's branch, so blacklistings made
		// on the pull request branch take effect.
		FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(analysisCommit.getBranchName()));

		List<FindingBlacklistInfo> blacklistInfos = blacklistIndex
				.getValues(CollectionUtils.map(addedFindings, TrackedFinding::getId));

		// Null results from getValues are dropped before the ids are collected. Example: added
		// findings A, B and C with only B blacklisted leave A and C.
		Set<String> blacklistedIds = new HashSet<>(CollectionUtils.filterAndMap(blacklistInfos, Objects::nonNull,
				FindingBlacklistInfo::getFindingId));
		return CollectionUtils.filter(addedFindings, finding -> !blacklistedIds.contains(finding.getId()));
	}

	private static int getAddedFindingsCountForVoting(ConnectorConfiguration connector,
			List<TrackedFinding> addedFindings) {
		// Example: three added findings, one red and two yellow, count as 1 when yellow findings
		// are ignored for votes, otherwise as 3.
		if (isIgnoreYellowFindingsForVotesEnabled(connector)) {
			return (int) addedFindings.stream().filter(finding -> finding.getAssessment() == ETrafficLightColor.RED)
					.count();
		}
		return addedFindings.size();
	}

	private void createCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector)
			throws StorageException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		GitHubClientHelper clientHelper = new GitHubClientHelper(getRepositoryName(connector),
				globalPartition.openGlobalIndex(GitHubInstallationIndex.class, null),
				globalPartition.openGlobalIndex(AccessTokenIndex.class, null));

		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);

		try {
			GitHubClient client = clientHelper.createGitHubClient(serverOptionIndex, RepositoryException::new);
			CommitStatus status = buildCommitStatus(addedFindingsCountForVoting, analysisCommit, targetCommit,
					serverOptionIndex);

			// The status is attached to the log entry's revision, which is also the key of the
			// merge request info.
			new CommitService(client).createStatus(RepositoryId.createFromId(clientHelper.repositoryName),
					repositoryLogEntry.getRevision(), status);
		} catch (IOException | RepositoryException | ServiceCallException e) {
			// Client creation and status posting failures are logged rather than thrown, so voting
			// problems do not fail the trigger.
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	private CommitStatus buildCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, ServerOptionIndex serverOptionIndex) throws StorageException {
		CommitStatus status = new CommitStatus();

		// Zero yields state "success". Otherwise the state is "error", e.g. 1 gives "...introduce
		// 1 new finding" and 2 gives "...introduce 2 new findings".
		if (addedFindingsCountForVoting == 0) {
			status.setState("success");
			status.setDescription("No new findings introduced by this pull request");
		} else {
			status.setState("error");
			String description = "This pull request would introduce " + addedFindingsCountForVoting + " new finding";
			if (addedFindingsCountForVoting > 1) {
				description += "s";
			}
			status.setDescription(description);
		}

		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		// A link to the delta view is added only when a base URL is configured; otherwise the
		// status has no target URL.
		if (baseUrl != null) {
			status.setTargetUrl(LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, analysisCommit, targetCommit,
					getProjectAlias(), true));
		}
		return status;
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		return mergeRequestIndex.getMergeRequestInfo(repositoryLogEntry.getRevision()).isPresent();
	}

	@Override
	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		// findAny().get() throws if no GitHub connector has the given identifier.
		return metaIndex.getValue(ProjectConfiguration.class).getConnectorsByName(ERepositoryConnector.GITHUB.getReadableName()).stream().filter(c -> c.getIdentifier().equals(repositoryIdentifier)).findAny().get();
	}

	private static String getRepositoryName(ConnectorConfiguration githubConnector) {
		return githubConnector.getOptionValue(GitHubRepositoryConnectorDescriptor.REPOSITORY_NAME_OPTION_NAME);
	}

	@Override
	protected void logMissingConnector(CommitDescriptor commit) {
		// Intentionally does not report missing connectors.
	}

}
