/*
 * Pulls issues from one GitHub repository into the tracker base's flow: init builds a client from
 * the url and credentials and splits the url into owner and repository name, retrieveUpdatedIssues
 * asks the issue service for issues of any state changed since the last scan, and convertIssue
 * maps each one to a MelnevoIssue. init sets the client and repository fields that retrieval
 * reads, so it has to run first. Issue ids are GitHub issue numbers, and they also form each
 * issue's link.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.TrackerSynchronizerBase;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

/**
 * Synchronizes an IssueIndex from GitHub. Currently this synchronizer does not
 * support comments and links.
 *
 */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from GitHub.")
public class GitHubIssueSynchronizer extends TrackerSynchronizerBase<Issue> {

	/**
	 * Filter keys and value passed as query parameters to the issue listing.
	 */
	private static final String SINCE_FILTER_NAME = "since";

	private static final String STATE_FILTER_NAME = "state";

	/**
	 * Sent as the state filter so the result is not limited to one issue state.
	 */
	private static final String STATE_ALL_VALUE = "all";

	private GitHubClient gitHubClient;
	private String repositoryUser;
	private String repositoryName;

	/** {@inheritDoc} */
	@Override
	protected void init() {
		gitHubClient = GitHubUtils.createClient(url, userName, password);

		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		if (!repositoryData.isPresent()) {
			// Reached when no owner and repository name can be read from the url.
			CCSMAssert.fail("Illegal repository url: " + url);
		}
		// The first element is taken as the repository owner and the second as the repository
		// name.
		repositoryUser = repositoryData.get().getFirst();
		repositoryName = repositoryData.get().getSecond();
	}

	/** Retrieves issues updated since the given timestamp. */
	@Override
	protected List<Issue> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {

		IssueService issueService = new IssueService(gitHubClient);

		// Negative timestamps are clamped, so -1 becomes 0 and the since filter starts at the
		// epoch.
		lastScanTimestamp = Math.max(lastScanTimestamp, 0);
		Map<String, String> filterData = new HashMap<>();
		filterData.put(SINCE_FILTER_NAME, getFormattedLastScanTimestamp(lastScanTimestamp));
		filterData.put(STATE_FILTER_NAME, STATE_ALL_VALUE);

		try {
			List<Issue> issues = issueService.getIssues(repositoryUser, repositoryName, filterData);
			return issues;
		} catch (IOException e) {
			// I/O failures are rethrown as the tracker's own exception, keeping the cause.
			throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
		}
	}

	/** Format timestamp to iso-8601 for GitHub. */
	private static String getFormattedLastScanTimestamp(Long lastScanTimestamp) {
		Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
		// The string includes the zone offset, so it names the same instant whatever the system
		// zone is; with a UTC system zone, 0 formats as 1970-01-01T00:00:00Z.
		OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
	}

	/** Copies the data from the given GitHub issue to a new {@link MelnevoIssue}. */
	@Override
	protected MelnevoIssue convertIssue(Issue issue) {
		String issueId = getIdForIssue(issue);
		// The link is built from the issue number, so a url ending in /repo and issue 42 gives
		// /repo/issues/42.
		String issueUrl = url + "/issues/" + issueId;
		String assignee = getLoginName(issue.getAssignee());
		String author = getLoginName(issue.getUser());

		// An issue counts as closed exactly when it has a closed date, and the comment and link
		// lists are always empty.
		return new MelnevoIssue(issueId, issue.getTitle(), assignee, author, issue.getBody(),
				issue.getCreatedAt().getTime(), issue.getUpdatedAt().getTime(), issue.getState(),
				issue.getClosedAt() != null, issueUrl, Collections.emptyList(), Collections.emptyList(), null);
	}

	/**
	 * Returns the login name for the given user. If the user is null an empty
	 * string is returned.
	 */
	private static String getLoginName(User user) {
		String loginName = "";
		if (user != null) {
			loginName = user.getLogin();
		}
		return loginName;
	}

	/** {@inheritDoc} */
	@Override
	protected String getIdForIssue(Issue issue) {
		// The decimal issue number, e.g. 42 gives "42", which is also the id used in the issue
		// link.
		return Long.toString(issue.getNumber());
	}

	/** {@inheritDoc} */
	@Override
	protected Long getUpdatedOnTimestamp(Issue issue) {
		return issue.getUpdatedAt().getTime();
	}
}
