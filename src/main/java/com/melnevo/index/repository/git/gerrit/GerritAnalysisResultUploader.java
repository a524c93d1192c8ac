package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.utils.LinkCreationUtils;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Uploads the voting result to a Gerrit server so that it is always attached to a specific changeset and visible on the
 * dashboard.
 * <p>
 * VOTING: a +1 vote will be awarded if the changeset introduces no relevant findings on its branch. A -1 vote will be
 * awarded if one or more relevant findings were introduced. A vote is always uploaded along with the review.
 */
public class GerritAnalysisResultUploader {

	/**
	 * Commit titles longer than this are cut to this limit and marked with "..." in the review
	 * summary message.
	 */
	private static final int MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT = 100;

	/** Maximum time spent uploading. */
	private static final int UPLOAD_TIMEOUT_SECONDS = 6 * 60;

	/** Index for getting commits on branches. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** Index for getting repository log information like the change-id */
	private final RepositoryLogIndex repositoryLogIndex;

	/**
	 * Index for getting repository log file information like which files the commit introduced (needed to filter out
	 * findings on deleted or renamed files).
	 */
	private final RepositoryLogFileIndex repositoryLogFileIndex;

	/** Index for getting the findings on a commit. */
	private final TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** Index for getting the findings churn. */
	private final FindingChurnListIndex findingChurnListIndex;

	/** Index for getting finding blacklist entries. */
	private final FindingBlacklistIndex findingBlacklistIndex;

	/** Store which can be used to create new history accesses to various elements (e.g. files, folders, ...). */
	private final IStore rawElementHistoryStore;

	/** The Base URL used for linking to the Melnevo server. */
	private final Optional<String> melnevoBaseUrl;

	/**
	 * Whether only red findings, instead of both yellow and red findings, are relevant for voting.
	 */
	private final boolean isIgnoreYellowFindingsForVotesEnabled;

	/** Whether only red findings, instead of both yellow and red findings, are relevant to create comments for. */
	private final boolean isIgnoreYellowFindingsForCommentsEnabled;

	/** The setting whether to add detailed linking line comments to the review. */
	private final boolean isDetailedLineCommentsEnabled;

	/** The commit to report to. */
	private final CommitDescriptor schedulingCommit;

	/** Logger used for outputting log statements. */
	private final ILogger logger;

	/** Account credentials */
	private final AccountCredentialsOption accountCredentials;

	/** The Gerrit label used for voting. */
	public final String reviewLabel;

	/** Authentication Mode */
	public final ERestClientAuthenticationMode restClientAuthenticationMode;

	/** Unique identifier of the project under retrieval */
	private final String projectAlias;

	/** The blacklisting event, or null or empty when we need to upload a new review. */
	private final String findingBlacklistEventString;

	/** The Gerrit REST-Client to upload the result */
	private GerritRestClient gerritRestClient;

	/**
	 * Only stores the arguments and copies the three flags out of the configuration parameters.
	 * The REST client is created later, in execute().
	 */
	public GerritAnalysisResultUploader(CommitDescriptor schedulingCommit, String projectAlias,
			String findingBlacklistEventString, String reviewLabel,
			ERestClientAuthenticationMode restClientAuthentication, CommitDescriptorIndex commitDescriptorIndex,
			RepositoryLogIndex repositoryLogIndex, RepositoryLogFileIndex repositoryLogFileIndex,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingChurnListIndex findingChurnListIndex,
			FindingBlacklistIndex findingBlacklistIndex, IStore rawElementHistoryStore,
			GerritConfigurationParameters gerritConfigurationParameters, Optional<String> melnevoBaseUrl,
			AccountCredentialsOption accountCredentials, ILogger logger) {
		this.schedulingCommit = schedulingCommit;
		this.projectAlias = projectAlias;
		this.findingBlacklistEventString = findingBlacklistEventString;
		this.reviewLabel = reviewLabel;
		this.restClientAuthenticationMode = restClientAuthentication;

		this.commitDescriptorIndex = commitDescriptorIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.repositoryLogFileIndex = repositoryLogFileIndex;
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.findingChurnListIndex = findingChurnListIndex;
		this.findingBlacklistIndex = findingBlacklistIndex;
		this.rawElementHistoryStore = rawElementHistoryStore;

		this.isIgnoreYellowFindingsForVotesEnabled = gerritConfigurationParameters.isIgnoreYellowFindingsForVotesEnabled;
		this.isIgnoreYellowFindingsForCommentsEnabled = gerritConfigurationParameters.isIgnoreYellowFindingsForCommentsEnabled;
		this.isDetailedLineCommentsEnabled = gerritConfigurationParameters.isDetailedLineCommentsEnabled;
		this.melnevoBaseUrl = melnevoBaseUrl;
		this.accountCredentials = accountCredentials;
		this.logger = logger;
	}

	/** Starts the result uploading to the gerrit server */
	public void execute() {
		try {
			// A malformed server URL in the credentials is logged and ends the upload without
			// throwing. This happens even for branches that the check below would skip, because
			// the client is built first.
			this.gerritRestClient = new GerritRestClient(accountCredentials.url, accountCredentials.username,
					accountCredentials.password, Collections.emptyList(), UPLOAD_TIMEOUT_SECONDS,
					restClientAuthenticationMode, logger);
		} catch (URISyntaxException e) {
			logger.error("Problem uploading review to Gerrit", e);
			return;
		}

		// only Gerrit change branches are reviewed
		if (!GerritRepositoryConnection.isGerritBranch(schedulingCommit.getBranchName())) {
			return;
		}
		uploadAnalysisResult();
	}

	/**
	 * Returns the log entry of the scheduling commit if it has a revision. Otherwise it walks the
	 * commits on the reviewed branch from the end of the list backwards and takes the first one
	 * that has a revision. If none has one, the assertion fails.
	 */
	private RepositoryLogEntry getCommitRevision() throws StorageException {
		RepositoryLogEntry logEntry = repositoryLogIndex.getEntry(schedulingCommit);
		String commitRevision = logEntry.getRevision();
		if (commitRevision != null) {
			return logEntry;
		}

		// fall back to the latest commit on the reviewed branch that has a revision
		List<ParentedCommitDescriptor> commitsOnReviewedBranch = getCommitsOnReviewedBranch();
		for (int i = commitsOnReviewedBranch.size() - 1; i >= 0; i--) {
			logEntry = repositoryLogIndex.getEntry(commitsOnReviewedBranch.get(i));
			commitRevision = logEntry.getRevision();
			if (commitRevision != null) {
				return logEntry;
			}
		}

		CCSMAssert.fail("No commit revision found");
		return null;
	}

	/** Uploads the review and the comments to the gerrit server. */
	private void uploadAnalysisResult() {
		try {
			RepositoryLogEntry logEntry = getCommitRevision();
			// The change ID is the branch name with the "gerrit-change-" prefix removed:
			// "gerrit-change-" followed by X yields X. The revision comes from the same entry, so
			// the change ID and revision always describe one commit.
			String changeId = StringUtils.stripPrefix(logEntry.getCommit().getBranchName(), "gerrit-change-");
			gerritRestClient.uploadReview(changeId, logEntry.getRevision(), createReviewInput());
		} catch (SolmeRioException e) {
			logger.error("Problem uploading review to Gerrit", e);
		}
	}

	/**
	 * Creates a comment on the blacklisted finding describing the blacklisting event.
	 */
	private static CommentInput createBlacklistingComment(TrackedFinding finding,
			Optional<FindingBlacklistInfo> findingBlacklistInfo, String blackListingEvent) {
		// The message is the event text followed by the blacklist details, if any, and the comment
		// is placed on the finding's own file and range.
		return new CommentInput(finding.getLocation().getUniformPath(),
				blackListingEvent + formatBlacklistInfo(findingBlacklistInfo), CommentInput.createCommentRange(finding),
				false);
	}

	/**
	 * Formats the finding blacklist information to be displayed in a Gerrit comment.
	 *
	 * @param findingBlacklistInfo
	 *            The blacklist information.
	 * @return A formatted string containing the user and rationale from the given blacklist info.
	 */
	private static String formatBlacklistInfo(Optional<FindingBlacklistInfo> findingBlacklistInfo) {
		// A user U with rationale R gives ` by U, rationale: "R"`. Without blacklist info this
		// gives an empty string, so only the event text remains.
		return findingBlacklistInfo
				.map(info -> " by " + info.getUser() + ", rationale: \"" + info.getRationale() + "\"").orElse("");
	}

	/** Creates the input for a change upload. */
	private ReviewInput createReviewInput() throws SolmeRioException {
		List<ParentedCommitDescriptor> commitsOnBranch = getCommitsOnReviewedBranch();

		// With no analyzed commits the review still goes out, as a +1 with no line comments. This
		// holds even when the upload was triggered by a blacklisting event.
		if (commitsOnBranch.isEmpty()) {
			logger.warn("No analyzed commits found on branch " + schedulingCommit.getBranchName()
					+ ". Falling back to default +1 vote.");

			return new ReviewInput(reviewLabel, EGerritReviewVote.RECOMMEND, Collections.<CommentInput> emptyList(),
					"Melnevo Review. No analyzed commits were found for this changeset.");
		}

		ParentedCommitDescriptor firstCommit = commitsOnBranch.get(0);
		// This is the baseline of the delta link. Without a first parent, a copy of the first
		// commit with a decremented timestamp is used, so the delta still starts just before the
		// branch's first commit.
		CommitDescriptor firstParentCommit = Optional.ofNullable(firstCommit.getFirstParentCommit())
				.orElse(firstCommit.cloneWithDecrementedTimestamp());

		Optional<ParentedCommitDescriptor> optionalLastCommit = GerritUtils.getLastCommitOnBranch(commitsOnBranch,
				repositoryLogIndex);
		// If no viable last commit is found, nothing is uploaded, not even a vote.
		ParentedCommitDescriptor lastCommit = optionalLastCommit
				.orElseThrow(() -> new SolmeRioException("No viable commit found!"));
		RepositoryLogEntry logEntryForLastCommit = repositoryLogIndex.getEntry(lastCommit);

		// If the blacklist cannot be read, this is empty and no finding is excluded for being
		// blacklisted.
		Set<String> blacklistedIds = getBlacklistedIds();
		FilteredFindings filteredFindings = filterFindings(commitsOnBranch, blacklistedIds);
		String linkToDeltaPerspective = buildLinkToDeltaPerspective(firstParentCommit, lastCommit, melnevoBaseUrl,
				projectAlias);

		// The vote is computed before the blacklisting branch, so a blacklisting upload also
		// resends a vote based on the current filtered findings.
		EGerritReviewVote gerritVote = evaluateFindings(filteredFindings.findingsRelevantForVotes);

		// A blacklisting upload carries only the one comment for the affected finding. The
		// detailed line comments setting is not consulted on this path.
		if (isUploadForBlacklistingEvent()) {
			return createReviewInputForBlacklisting(logEntryForLastCommit, linkToDeltaPerspective, gerritVote);
		}

		return new ReviewInput(reviewLabel, gerritVote,
				createComments(lastCommit, melnevoBaseUrl, projectAlias,
						filteredFindings.findingsRelevantForComments),
				formatGerritMessage(logEntryForLastCommit.getMessage(), Optional.empty(), linkToDeltaPerspective));
	}

	/**
	 * Any non-null, non-empty event string selects the blacklisting path. The empty-commit trigger
	 * passes "", so it always builds a full review.
	 */
	private boolean isUploadForBlacklistingEvent() {
		return !StringUtils.isEmpty(findingBlacklistEventString);
	}

	private ReviewInput createReviewInputForBlacklisting(
			RepositoryLogEntry logEntryForLastCommit, String linkToDeltaPerspective,
			EGerritReviewVote gerritVote) throws SolmeRioException, StorageException {
		FindingBlacklistEvent findingBlacklistEvent = FindingBlacklistEvent.fromString(findingBlacklistEventString);
		String blackListingEventMessage = findingBlacklistEvent.getType().getMessage();
		String blacklistedFindingId = findingBlacklistEvent.getFindingId();
		TrackedFinding blackListedFinding = trackedFindingsByIdIndex.getValue(blacklistedFindingId);
		// An unknown finding ID aborts the whole upload, including the vote.
		if (blackListedFinding == null) {
			throw new SolmeRioException("Could not retrieve finding " + blacklistedFindingId);
		}
		Optional<FindingBlacklistInfo> blacklistInfo = findingBlacklistEvent.getBlacklistInfo();
		CommentInput blackListComment = createBlacklistingComment(blackListedFinding, blacklistInfo,
				blackListingEventMessage);

		// This yields a message such as: Melnevo Review for Commit: "title" (event by U,
		// rationale: "R"), followed by the delta link.
		String blackListMessage = formatGerritMessage(logEntryForLastCommit.getMessage(),
				Optional.of(" (" + blackListingEventMessage + formatBlacklistInfo(blacklistInfo) + ")"),
				linkToDeltaPerspective);

		return new ReviewInput(reviewLabel, gerritVote, blackListComment, blackListMessage);
	}

	/**
	 * Red-only filtering applies independently to the vote and comment collections. The path and
	 * blacklist predicates then run on both, so the comment set never contains a finding that the
	 * filters removed from the vote set, and vice versa.
	 */
	private FilteredFindings filterFindings(List<ParentedCommitDescriptor> commitsOnBranch,
			Collection<String> blacklistedIds) throws SolmeRioException {
		Collection<TrackedFinding> findingsAddedOnBranch = getFindingsAddedInCommits(commitsOnBranch);
		FilteredFindings filteredFindings = new FilteredFindings(findingsAddedOnBranch);
		Predicate<? super TrackedFinding> keepOnlyRedFindingsFilter = finding -> finding
				.getAssessment() == ETrafficLightColor.RED;

		if (isIgnoreYellowFindingsForVotesEnabled) {
			filteredFindings.findingsRelevantForVotes = CollectionUtils.filter(findingsAddedOnBranch,
					keepOnlyRedFindingsFilter);
		}
		if (isIgnoreYellowFindingsForCommentsEnabled) {
			filteredFindings.findingsRelevantForComments = CollectionUtils.filter(findingsAddedOnBranch,
					keepOnlyRedFindingsFilter);
		}

		// remove findings on files that were deleted and renamed from their old name
		Set<String> existingPaths = calculateFilesInPatchset(commitsOnBranch);
		filteredFindings.applyFilter(finding -> existingPaths.contains(finding.getLocation().getUniformPath()));

		return filteredFindings.applyFilter(finding -> !blacklistedIds.contains(finding.getId()));
	}

	/**
	 * Replays the file changes of the branch commits in list order, so a later change wins. A file
	 * added and then deleted is absent; one deleted and then re-added is present. A rename removes
	 * the origin path and adds the new one.
	 */
	private Set<String> calculateFilesInPatchset(List<ParentedCommitDescriptor> commitsOnBranch)
			throws StorageException {
		SchemaEntry schema = new SchemaEntry(ElementHistoryIndex.class,
				ElementHistoryIndex.class.getAnnotation(AIndex.class));
		Set<String> existingPaths = new HashSet<>();
		for (ParentedCommitDescriptor commit : commitsOnBranch) {
			List<RepositoryLogFileEntry> entries = repositoryLogFileIndex.getEntriesByCommit(commit);
			// The history is read as of each commit's branch and timestamp, so rename origins are
			// resolved at the point of that commit.
			HistoryAccessOption accessOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
					commit.getTimestamp());
			IStore storeWithAccessOption = accessOption.createStore(rawElementHistoryStore, schema);
			ElementHistoryIndex historyIndex = new ElementHistoryIndex(storeWithAccessOption);

			List<RepositoryLogFileHistoryEntry> augmentedEntries = RepositoryLogFileUtils
					.augmentWithHistoryInformation(entries, historyIndex);
			for (RepositoryLogFileHistoryEntry repositoryLogFileHistoryEntry : augmentedEntries) {
				switch (repositoryLogFileHistoryEntry.getChangeType()) {
				case DELETE:
					existingPaths.remove(repositoryLogFileHistoryEntry.getUniformPath());
					break;
				case ORIGIN_CHANGE:
					existingPaths.remove(repositoryLogFileHistoryEntry.getOriginPath());
					existingPaths.add(repositoryLogFileHistoryEntry.getUniformPath());
					break;
				case ADD:
				case EDIT:
					existingPaths.add(repositoryLogFileHistoryEntry.getUniformPath());
					break;
				}
			}
		}
		return existingPaths;
	}

	/**
	 * Both collections start as the same set of added findings. applyFilter replaces each with its
	 * filtered result and returns this, so calls can be chained.
	 */
	private static class FilteredFindings {
		private Collection<TrackedFinding> findingsRelevantForVotes;
		private Collection<TrackedFinding> findingsRelevantForComments;

		private FilteredFindings(Collection<TrackedFinding> findingsAddedOnBranch) {
			this.findingsRelevantForVotes = findingsAddedOnBranch;
			this.findingsRelevantForComments = findingsAddedOnBranch;
		}

		private FilteredFindings applyFilter(Predicate<TrackedFinding> filterPredicate) {
			findingsRelevantForVotes = CollectionUtils.filter(findingsRelevantForVotes, filterPredicate);
			findingsRelevantForComments = CollectionUtils.filter(findingsRelevantForComments, filterPredicate);
			return this;
		}
	}

	/**
	 * Creates a line comment with a link to the finding detail for each of the given findings, or none if detailed line
	 * comments are disabled.
	 */
	private Collection<CommentInput> createComments(ParentedCommitDescriptor lastCommit,
			Optional<String> melnevoBaseUrl, String projectAlias,
			final Collection<TrackedFinding> relevantFindings) {
		// Disabling detailed comments removes only the line comments. The vote and summary message
		// are still uploaded.
		if (!isDetailedLineCommentsEnabled) {
			return Collections.emptyList();
		}
		return CollectionUtils.map(relevantFindings,
				finding -> new CommentInput(finding, buildLinkToFindingsDetail(melnevoBaseUrl, projectAlias,
						finding.getId(), lastCommit)));
	}

	/**
	 * Builds the review summary message from the truncated commit title, the optional update reason and the link to
	 * the delta perspective.
	 */
	private static String formatGerritMessage(String commitMessage, Optional<String> updateReason,
			String linkToDeltaPerspective) {
		String commitTitle = commitMessage.replaceAll("\\n\\n.*", "").trim();

		// The commit title is limited to the maximum length set at the top of the class.
		commitTitle = StringUtils.truncate(commitTitle, MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT, "...");

		return "Melnevo Review for Commit: \"" + commitTitle + "\"" + updateReason.orElse("") + "\n\n"
				+ linkToDeltaPerspective;
	}

	/** Returns all commits on this branch. */
	private List<ParentedCommitDescriptor> getCommitsOnReviewedBranch() throws StorageException {
		String branchName = schedulingCommit.getBranchName();
		return commitDescriptorIndex.getCommitsForBranch(branchName);
	}

	/** Evaluate the findings on the patchset(s). */
	private static EGerritReviewVote evaluateFindings(Collection<TrackedFinding> relevantFindings) {
		if (relevantFindings.isEmpty()) {
			return EGerritReviewVote.RECOMMEND;
		}
		return EGerritReviewVote.DISLIKE;
	}

	/**
	 * Returns all findings that were added in the given commits.
	 * <p>
	 * If no finding churns could be found for any of the commits an empty set is returned.
	 */
	private Set<TrackedFinding> getFindingsAddedInCommits(List<ParentedCommitDescriptor> commitsForBranch)
			throws StorageException {
		// A null result means no commit had a churn list. Single missing entries are skipped in
		// aggregateFindings instead.
		List<FindingChurnList> findingChurns = findingChurnListIndex.getEntries(commitsForBranch);
		if (findingChurns == null) {
			// for none of the commits a finding churn result could be found
			return Collections.emptySet();
		}
		return aggregateFindings(findingChurns);
	}

	/**
	 * Builds a direct link to the delta perspective for the given findings drop.<br/>
	 * Returns a sentence which illustrates that the link for the delta perspective could not be created and that a
	 * Melnevo Base URL needs to be configured otherwise.
	 */
	private static String buildLinkToDeltaPerspective(CommitDescriptor firstCommit,
			ParentedCommitDescriptor lastCommit, Optional<String> melnevoBaseUrl, String projectAlias) {
		// Without a base URL a hint sentence replaces the link, so the review message is still
		// complete.
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the findings here.";
		}
		return LinkCreationUtils.createDeltaPerspectiveLink(melnevoBaseUrl.get(), firstCommit, lastCommit,
				projectAlias, false);
	}

	/**
	 * Builds a direct link to the Findings Detail perspective for the given finding <br/>
	 * Returns a sentence which illustrates that the link for the Findings Detail perspective could not be created and
	 * that a Melnevo Base URL needs to be configured otherwise.
	 */
	private static String buildLinkToFindingsDetail(Optional<String> melnevoBaseUrl, String projectAlias,
			String findingsId, ParentedCommitDescriptor commit) {
		// As with the delta link, a missing base URL yields a hint sentence instead of failing.
		if (!melnevoBaseUrl.isPresent()) {
			return "Please configure the Melnevo Base URL to display a direct link to the finding here.";
		}

		return LinkCreationUtils.createFindingsDetailLink(melnevoBaseUrl.get(), projectAlias, findingsId, commit);
	}

	/** Aggregates the given churns and returns a complete list of all added findings. */
	private static Set<TrackedFinding> aggregateFindings(List<FindingChurnList> findingChurns) {
		// Churns are applied in list order. A finding added and later removed is dropped, and one
		// removed and later re-added is kept. A finding both added and removed in one churn is
		// dropped, because removal runs after adding. Matching relies on TrackedFinding equality.
		Set<TrackedFinding> findingsAddedOnBranch = new HashSet<>();
		for (FindingChurnList findingChurn : CollectionUtils.filterNullEntries(findingChurns)) {
			findingsAddedOnBranch.addAll(findingChurn.getAddedFindings());
			findingsAddedOnBranch.removeAll(findingChurn.getRemovedFindings());
		}
		return findingsAddedOnBranch;
	}

	/**
	 * Returns the set of IDs of all existing blacklist entries.
	 */
	private Set<String> getBlacklistedIds() {
		try {
			// Read failures are logged and treated as "nothing blacklisted" instead of aborting
			// the review.
			return new HashSet<>(findingBlacklistIndex.getAllEntries().extractFirstList());
		} catch (StorageException e) {
			logger.error("Could not retrieve blacklisted findings", e);
			return Collections.emptySet();
		}
	}

}
