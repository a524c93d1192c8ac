package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.index.utils.LinkCreationUtils;
import com.melnevo.index.utils.ProjectUtils;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Uploads a review to Gerrit at the end of post-revision analysis. Only triggers if the job descriptor is
 * associated with a "gerrit-change-" prefixed work branch.
 */
public class GerritAnalysisResultUploadTrigger extends PostRevisionAnalysisTriggerBase {

	/**
	 * Titles longer than this are cut to 97 characters plus "...", so the title quoted in the
	 * review never exceeds 100 characters.
	 */
	private static final int MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT = 100;
	/**
	 * Six minutes (6 * 60 = 360 seconds) for the review upload request.
	 */
	private static final int UPLOAD_TIMEOUT_SECONDS = 6 * 60;
	private static final String GERRIT_CONNECTOR_NOT_FOUND_MESSAGE = "Gerrit connector not found in project";

	@Override
	public void execute() throws StorageException {
		// Voting is checked before the branch, so a project whose Gerrit connector has voting off
		// never uploads. getGerritConnector asserts that the connector exists, so this first call
		// already requires one.
		if (!isVotingEnabled()) {
			return;
		}

		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();

		String branchName = schedulingCommit.getBranchName();
		if (!GerritRepositoryConnection.isGerritBranch(branchName)) {
			return;
		}
		// Ignore commits of finding blacklist uploads (and the other uploads), which log another repository
		// identifier, or none when a replayed blacklisting changes nothing: they are no patch sets.
		RepositoryLogEntry logEntry = openIndexInProject("repository-log", RepositoryLogIndex.class)
				.getEntry(schedulingCommit);
		if (logEntry == null || !ExternalUploadUtils.isCodeRepository(logEntry.getRepositoryIdentifier())) {
			return;
		}

		// Strips the review branch prefix. For example, branch "gerrit-change-4711" gives change
		// id "4711".
		String changeId = branchName.substring(GerritRepositoryConnection.GERRIT_BRANCH_PREFIX.length());
		uploadAnalysisResult(changeId);
	}

	/** @return the commit revision of the last commit in the reviewed change set. */
	private String getCommitRevision() throws StorageException {
		RepositoryLogIndex repositoryLogIndex = openIndexInProject("repository-log", RepositoryLogIndex.class);
		String commitRevision = repositoryLogIndex.getEntry(jobDescriptor.getSchedulingCommit()).getRevision();
		if (commitRevision != null) {
			return commitRevision;
		}

		// try to find a revision on a previous commit
		List<ParentedCommitDescriptor> commitsOnReviewedBranch = getCommitsOnReviewedBranch();
		// Searches from the end of the list, the commit used as "last" elsewhere, back toward the
		// first. The latest commit that carries a revision wins.
		for (int i = commitsOnReviewedBranch.size() - 1; i >= 0; i--) {
			commitRevision = repositoryLogIndex.getEntry(commitsOnReviewedBranch.get(i)).getRevision();
			if (commitRevision != null) {
				return commitRevision;
			}
		}

		// this should never be reached as a branch known to Melnevo always has a revision
		CCSMAssert.fail("No commit revision found");
		// Only present so the method compiles after the assertion call.
		return null;
	}

	protected <T extends IndexBase> T openIndexInProject(String indexName, Class<T> indexClass) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(jobDescriptor.getProjectName()));
		return projectStorageSystem.openIndex(indexName, indexClass, null);
	}

	/**
	 * Errors from building the client or uploading are logged and swallowed, so a failed upload
	 * does not fail the job. StorageException still propagates to the caller.
	 */
	private void uploadAnalysisResult(String changeId) throws StorageException {
		Optional<AccountCredentialsOption> accountCredentialsOptional = getGerritAccountCredentials();
		if (!accountCredentialsOptional.isPresent()) {
			getLogger().error("Gerrit account credentials not found");
			return;
		}

		try {
			AccountCredentialsOption accountCredentials = accountCredentialsOptional.get();
			GerritRestClient gerritRestClient = new GerritRestClient(accountCredentials.url, accountCredentials.username,
					accountCredentials.password, Collections.emptyList(), UPLOAD_TIMEOUT_SECONDS,
					getRestClientAuthenticationMode());
			// The revision and review input are computed inside the try. Their StorageException
			// therefore leaves the method instead of being logged here.
			gerritRestClient.uploadReview(changeId, getCommitRevision(), createReviewInput());
		} catch (SolmeRioException | URISyntaxException e) {
			getLogger().error("Problem uploading review to Gerrit", e);
		}
	}

	private ReviewInput createReviewInput() throws StorageException {
		List<ParentedCommitDescriptor> commitsForBranch = getCommitsOnReviewedBranch();

		// Requires at least one commit on the branch.
		ParentedCommitDescriptor firstCommit = commitsForBranch.get(0);
		// Without a recorded parent, a copy of the first commit with a decremented timestamp
		// becomes the delta start, so the first commit stays inside the delta. orElse builds this
		// copy even when a parent exists.
		CommitDescriptor firstParentCommit = Optional.ofNullable(firstCommit.getFirstParentCommit())
				.orElse(firstCommit.cloneWithDecrementedTimestamp());

		ParentedCommitDescriptor lastCommit = CollectionUtils.getLast(commitsForBranch);
		RepositoryLogIndex repositoryLogIndex = openIndexInProject("repository-log", RepositoryLogIndex.class);
		RepositoryLogEntry logEntryForLastCommit = repositoryLogIndex.getEntry(lastCommit);

		Optional<String> melnevoBaseUrl = getMelnevoBaseUrl();
		String projectAlias = getProjectAlias();

		String gerritMessage = formatGerritMessage(logEntryForLastCommit.getMessage(),
				buildLinkToDeltaPerspective(firstParentCommit, lastCommit, melnevoBaseUrl, projectAlias));

		// The vote reflects the churn of all commits on the branch. The line comments cover only
		// findings added in the last commit.
		return new ReviewInput(getReviewLabel(), evaluateFindingsChurn(commitsForBranch),
				createComments(lastCommit, melnevoBaseUrl, projectAlias), gerritMessage);
	}

	private Collection<CommentInput> createComments(ParentedCommitDescriptor lastCommit,
			Optional<String> melnevoBaseUrl, String projectAlias) throws StorageException {
		if (!isDetailedLineCommentsEnabled()) {
			return Collections.emptyList();
		}

		FindingChurnListIndex findingChurnListIndex = openIndexInProject("finding-churn-list",
				FindingChurnListIndex.class);
		// Only findings added by the last commit become line comments. They are not filtered
		// against the blacklist the way the vote's findings are.
		FindingChurnList findingChurn = findingChurnListIndex.getEntry(lastCommit);
		UnmodifiableList<TrackedFinding> addedFindings = findingChurn.getAddedFindings();
		return CollectionUtils.map(addedFindings, finding -> new CommentInput(finding,
				buildLinkToFindingsDetail(melnevoBaseUrl, projectAlias, finding.getId())));
	}

	/**
	 * Formats the commit message so it shows on the Gerrit review where the analysis of Melnevo linked
	 * to the corresponding Melnevo perspective is uploaded.
	 */
	private static String formatGerritMessage(String commitMessage, String linkToDeltaPerspective) {
		// Removes everything from the first blank line on, keeping the subject. (?s) lets .* span
		// newlines, so "Fix parser\n\nLonger text" becomes "Fix parser".
		String commitTitle = commitMessage.replaceAll("(?s)\\n\\n.*", "").trim();
		if (commitTitle.length() > MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT) {
			// A 130-character title becomes its first 97 characters plus "...", for 100 in total.
			commitTitle = commitTitle.substring(0, MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT - 3) + "...";
		}
		return "Melnevo Review for Commit: \"" + commitTitle + "\"\n\n" + linkToDeltaPerspective;
	}

	/** @return a list of commits that were pushed to the reviewed branch. */
	private List<ParentedCommitDescriptor> getCommitsOnReviewedBranch() throws StorageException {
		String branchName = jobDescriptor.getSchedulingCommit().getBranchName();
		CommitDescriptorIndex commitDescriptorIndex = openIndexInProject("commit-descriptors",
				CommitDescriptorIndex.class);
		return commitDescriptorIndex.getCommitsForBranch(branchName);
	}

	/**
	 * <ul>
	 * <li>The "Recommended" code review vote is used if no findings were added between the first and last
	 * commit of the work branch.</li>
	 * <li>Otherwise, the "Dislike" vote is used.</li>
	 * </ul>
	 */
	private EGerritReviewVote evaluateFindingsChurn(List<ParentedCommitDescriptor> commitsForBranch)
			throws StorageException {
		FindingChurnListIndex findingChurnListIndex = openIndexInProject("finding-churn-list",
				FindingChurnListIndex.class);
		// Entries may be null. aggregateFindings skips them.
		List<FindingChurnList> findingChurns = findingChurnListIndex.getEntries(commitsForBranch);

		Collection<TrackedFinding> findingsAddedOnBranch = aggregateFindings(findingChurns);

		if (findingsAddedOnBranch.isEmpty()) {
			return EGerritReviewVote.RECOMMEND;
		}
		return EGerritReviewVote.DISLIKE;
	}

	/**
	 * Returns the corresponding Melnevo URL for displaying a delta perspective;
	 * returns a default text if not present, telling the user to configure the base URL.
	 */
	private static String buildLinkToDeltaPerspective(CommitDescriptor firstCommit, ParentedCommitDescriptor lastCommit,
			Optional<String> melnevoBaseUrl, String projectAlias) {
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the findings here.";
		}
		return LinkCreationUtils.createDeltaPerspectiveLink(melnevoBaseUrl.get(), firstCommit, lastCommit,
				projectAlias);
	}

	/**
	 * Returns the corresponding Melnevo URL for displaying a findings detail perspective.
	 * Returns a default text if not present, telling the user to configure the base URL.
	 */
	private static String buildLinkToFindingsDetail(Optional<String> melnevoBaseUrl, String projectAlias,
			String findingsId) {
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the finding here.";
		}
		return LinkCreationUtils.createFindingsDetailLink(melnevoBaseUrl.get(), projectAlias, findingsId);
	}

	/** @return the configured base URL of the Melnevo instance, if any. */
	private Optional<String> getMelnevoBaseUrl() throws StorageException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		return Optional.ofNullable(BaseUrlOption.getBaseUrl(globalPartition));
	}

	/** @return the alias of the project. */
	private String getProjectAlias() throws StorageException {
		String projectName = jobDescriptor.getProjectName();
		return ProjectUtils.resolveProjectAlias(projectName, IndexUtils.getGlobalPartition(rootStorageSystemProvider));
	}

	/** Account Credentials are required to authenticate against Gerrit. */
	private Optional<AccountCredentialsOption> getGerritAccountCredentials() throws StorageException {
		String accountId = getGerritConnector().getOptionValue("Account");
		return Optional.ofNullable(IndexUtils.getGlobalPartition(rootStorageSystemProvider)
				.openGlobalIndex(ExternalCredentialsIndex.class, null).getAccountCredentials(accountId));
	}

	private ConnectorConfiguration getGerritConnector() throws StorageException {
		MetaIndex projectMetaIndex = openIndexInProject("_meta", MetaIndex.class);

		Optional<ConnectorConfiguration> gerritConnector = getGerritConnector(projectMetaIndex);
		// Fails the assertion when the project has no "Gerrit" connector. Every option getter
		// below depends on this and reopens the meta index each time.
		CCSMAssert.isPresent(gerritConnector, GERRIT_CONNECTOR_NOT_FOUND_MESSAGE);
		return gerritConnector.get();
	}

	private ERestClientAuthenticationMode getRestClientAuthenticationMode() throws StorageException {
		return ERestClientAuthenticationMode.fromId(getGerritConnector().getOptionValue("Authentication Mode"));
	}

	private boolean isVotingEnabled() throws StorageException {
		String optionValue = getGerritConnector().getOptionValue("Enable Voting");
		// Voting is off unless the option is set. Boolean.valueOf is true only for "true" in any
		// case, and any other text counts as off.
		if (optionValue == null) {
			return false;
		}
		return Boolean.valueOf(optionValue);
	}

	private boolean isDetailedLineCommentsEnabled() throws StorageException {
		String optionValue = getGerritConnector().getOptionValue("Enable Detailed Line Comments");
		// Unlike voting, detailed line comments default to on when the option is absent.
		if (optionValue == null) {
			return true;
		}
		return Boolean.valueOf(optionValue);
	}

	private String getReviewLabel() throws StorageException {
		String reviewLabel = getGerritConnector().getOptionValue("Review Label");
		// An unset label falls back to "Code-Review".
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

	/** Retrieves the Gerrit connector of the project if present, otherwise returns Optional empty. */
	public static Optional<ConnectorConfiguration> getGerritConnector(MetaIndex projectMetaIndex)
			throws StorageException {
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		// The connector is looked up by the fixed name "Gerrit".
		return config.getConnectorByName("Gerrit");
	}

	/** @return all {@link TrackedFinding}s that were added on the reviewed branch. */
	private Collection<TrackedFinding> aggregateFindings(List<FindingChurnList> findingChurns) {
		Set<TrackedFinding> findingsAddedOnBranch = new HashSet<>();
		for (FindingChurnList findingChurn : CollectionUtils.filterNullEntries(findingChurns)) {
			// Commits are applied in list order. A finding added in one commit and removed in that
			// same or a later one drops out. One removed before it was re-added stays in the set.
			findingsAddedOnBranch.addAll(findingChurn.getAddedFindings());
			findingsAddedOnBranch.removeAll(findingChurn.getRemovedFindings());
		}
		Set<String> blacklistedIds = getBlacklistedIds();
		// The blacklist is applied after aggregation, so blacklisted findings never count toward
		// the vote.
		return CollectionUtils.filter(findingsAddedOnBranch, finding -> !blacklistedIds.contains(finding.getId()));
	}

	/**
	 * Blacklisted findings should not be displayed.
	 */
	private Set<String> getBlacklistedIds() {
		try {
			FindingBlacklistIndex blacklistIndex = openIndexInProject("finding-blacklist", FindingBlacklistIndex.class);
			// If the blacklist cannot be read, nothing is filtered. The vote may then be "Dislike"
			// instead of the job failing.
			return new HashSet<>(blacklistIndex.getAllEntries().extractFirstList());
		} catch (StorageException e) {
			getLogger().error("Could not retrieve blacklisted findings", e);
			return Collections.emptySet();
		}
	}

	/** Returns all connectors of type Gerrit for the given {@link MetaIndex} */
	public static List<ConnectorConfiguration> getAllGerritConnectors(MetaIndex projectMetaIndex)
			throws StorageException {
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		return config.getConnectorsByName(ERepositoryConnector.GERRIT.getReadableName());
	}
}
