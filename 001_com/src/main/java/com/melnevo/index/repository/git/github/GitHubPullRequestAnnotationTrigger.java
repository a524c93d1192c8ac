/*
 * Posts a GitHub commit status for each processed pull request commit, telling whether it adds
 * findings compared with the latest analysed commit of its target branch. isRelevantLogEntry
 * limits the work to revisions that have stored merge request info. For those, performVoting
 * computes the finding delta, drops blacklisted findings and counts the rest. createCommitStatus
 * then builds a GitHub client from the global installation, access token and server option indexes
 * and posts the status. openIndexes has to run first, because the other methods use the two
 * project indexes it opens.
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
 * {@link ITrigger} responsible for checking whether processed GitHub pull request commits introduce new findings and
 * then uploading the results as annotations on GitHub.
 */
public class GitHubPullRequestAnnotationTrigger extends CommitVotingTriggerBase {

	/**
	 * Maps revisions to their merge request info (target branch), both for the relevance check and
	 * for voting.
	 */
	private MergeRequestIndex mergeRequestIndex;

	/** Access to the commit descriptor index. */
	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	protected void openIndexes() throws StorageException {
		// The base class opens its own indexes first; the two indexes below are then opened in the
		// current project.
		super.openIndexes();
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
	}

	@Override
	protected void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException {
		// get() throws if no merge request info is stored for this revision; isRelevantLogEntry
		// tests the same lookup.
		MergeRequestIndex.MergeRequestInfo mergeRequestInfo = mergeRequestIndex
				.getMergeRequestInfo(repositoryLogEntry.getRevision()).get();
		Optional<ParentedCommitDescriptor> targetCommit = commitDescriptorIndex
				.getLatestCommitForBranch(mergeRequestInfo.getTargetBranch());

		// If the target branch has no analysed commit yet, there is nothing to compare against, so
		// no status is posted.
		if (targetCommit.isEmpty()) {
			return;
		}
		try {
			List<TrackedFinding> addedFindings = determineAddedFindings(analysisCommit, targetCommit.get());
			createCommitStatus(getAddedFindingsCountForVoting(connector, addedFindings), analysisCommit,
					targetCommit.get(), repositoryLogEntry, connector);
		} catch (ServiceException e) {
			// A failed delta computation is only logged and no status is posted; StorageException
			// still propagates to the caller.
			getLogger().error("Failed to determine added findings: " + e.getMessage(), e);
		}
	}

	/** Determines the list of findings introduced between the target and analysis commit. */
	private List<TrackedFinding> determineAddedFindings(CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit) throws StorageException, ServiceException {
		String projectName = jobDescriptor.getProjectName();
		SchemaAwareStorageSystem projectStorageSystem =
				new SchemaAwareStorageSystem(rootStorageSystemProvider.openStorageSystem(projectName));

		FindingsCalculationInfo calculationInfo =
				new FindingsCalculationInfo(projectName, projectStorageSystem, rootStorageSystemProvider, getLogger());

		// Default filter settings are used, so the delta is not narrowed by any custom finding
		// filter.
		FindingDelta findingDelta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(analysisCommit,
				targetCommit, new FindingsFilterSettings(), calculationInfo);

		List<TrackedFinding> addedFindings = findingDelta.getAddedFindings();
		return applyBlacklisting(analysisCommit, addedFindings);
	}

	/** Removes blacklisted findings from the set of added findings. */
	private List<TrackedFinding> applyBlacklisting(CommitDescriptor analysisCommit, List<TrackedFinding> addedFindings)
			throws StorageException {
		// The blacklist is read at the head of the analysis commit's branch, so findings
		// blacklisted on the pull request branch are also removed.
		FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(analysisCommit.getBranchName()));
		List<FindingBlacklistInfo> blacklistInfos = blacklistIndex
				.getValues(CollectionUtils.map(addedFindings, TrackedFinding::getId));
		// Entries may be null and are skipped; the ids go into a HashSet so each finding's
		// membership check below is a hash lookup.
		Set<String> blacklistedIds = new HashSet<>(
				CollectionUtils.filterAndMap(blacklistInfos, Objects::nonNull, FindingBlacklistInfo::getFindingId));
		return CollectionUtils.filter(addedFindings, finding -> !blacklistedIds.contains(finding.getId()));
	}

	/** Returns the number of added findings or red added findings if respective option is enabled. */
	private static int getAddedFindingsCountForVoting(ConnectorConfiguration connector,
			List<TrackedFinding> addedFindings) {
		if (isIgnoreYellowFindingsForVotesEnabled(connector)) {
			// Example: with 2 red and 3 yellow added findings, the vote counts 2 when the option
			// is on and 5 when it is off.
			return (int) addedFindings.stream().filter(finding -> finding.getAssessment() == ETrafficLightColor.RED)
					.count();
		} else {
			return addedFindings.size();
		}
	}

	/**
	 * Based on the passed current and target commits, determines whether the current commit introduces new findings and
	 * then uploads the resulting commit status to GitHub.
	 */
	private void createCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector)
			throws StorageException {
		// The installation, access token and server option indexes are all global, so they come
		// from the global partition, not the project.
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);

		GitHubClientHelper clientHelper = new GitHubClientHelper(
				getRepositoryName(connector),
				globalPartition.openGlobalIndex(GitHubInstallationIndex.class, null),
				globalPartition.openGlobalIndex(AccessTokenIndex.class, null));
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		try {
			// RepositoryException::new turns configuration problems (no installation, bad
			// repository name or URL) into RepositoryException, which is caught below and logged.
			GitHubClient client =
					clientHelper.createGitHubClient(serverOptionIndex, RepositoryException::new);

			CommitStatus status = buildCommitStatus(addedFindingsCountForVoting, analysisCommit, targetCommit,
					serverOptionIndex);

			// The status is attached to the pull request commit's revision in the configured
			// "owner/name" repository.
			new CommitService(client).createStatus(RepositoryId.createFromId(clientHelper.repositoryName),
					repositoryLogEntry.getRevision(), status);
		} catch (IOException | RepositoryException | ServiceCallException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	/** Creates the commit status object to be posted to GitHub. */
	private CommitStatus buildCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, ServerOptionIndex serverOptionIndex) throws StorageException {
		CommitStatus status = new CommitStatus();

		// Zero counted findings gives "success"; any other count gives "error". Example: 1 gives
		// "…introduce 1 new finding" and 3 gives "…introduce 3 new findings".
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
		// The link to the delta view is added only when a base URL is configured; otherwise the
		// status has no target URL.
		if (baseUrl != null) {
			status.setTargetUrl(LinkCreationUtils.createDeltaPerspectiveLink(baseUrl, analysisCommit, targetCommit,
					getProjectAlias(), true));
		}

		// GitHub keys statuses by context, so a later status from this trigger for the same commit
		// replaces the earlier one.
		status.setContext("melnevo");
		return status;
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// Only revisions recorded in the merge request index are voted on.
		return mergeRequestIndex.getMergeRequestInfo(repositoryLogEntry.getRevision()).isPresent();
	}

	/**
	 * Overridden with an empty body, so commits without a matching connector produce no log
	 * output.
	 */
	@Override
	protected void logMissingConnector(CommitDescriptor commit) {
		// We will not log that
		return;
	}

	@Override
	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		// Among the project's GitHub connectors, it picks one whose identifier equals the given
		// one; findAny().get() throws if none matches.
		return metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(ERepositoryConnector.GITHUB.getReadableName()).stream()
				.filter(connector -> connector.getIdentifier().equals(repositoryIdentifier))
				.findAny().get();
	}

	/**
	 * The value must have the form "owner/repo", since GitHubClientHelper.splitRepositoryName
	 * rejects names without a slash.
	 */
	private static String getRepositoryName(ConnectorConfiguration githubConnector) {
		return githubConnector.getOptionValue("Repository name");
	}
}
