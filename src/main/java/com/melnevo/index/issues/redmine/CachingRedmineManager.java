/*
 * Resolves the numeric IDs found in Redmine issues and journal entries into display names, on top
 * of a single Redmine REST client. Statuses, trackers, priorities and the categories of the given
 * projects are fetched once in the constructor. User logins and version names are fetched lazily
 * on first request and memoized, including the fallback value stored when a lookup fails. Name
 * lookups return placeholder text for unknown IDs rather than throwing. Issue retrieval wraps
 * RedmineException into BugTrackerException.
 */
package com.melnevo.index.issues.redmine;

import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineManager;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.IssueCategory;
import com.taskadapter.redmineapi.bean.IssuePriority;
import com.taskadapter.redmineapi.bean.IssueStatus;
import com.taskadapter.redmineapi.bean.Tracker;
import com.taskadapter.redmineapi.bean.User;
import com.melnevo.index.issues.BugTrackerException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.factory.IFactory;

/**
 * A Redmine manager that handles initialization and caching of values for
 * numerical fields that need to be resolved.
 */
class CachingRedmineManager {

	private static final String UNKNOWN_STATUS = "UNKNOWN";
	private static final String ANONYMOUS_USER_LOGIN = "unknown";
	private final RedmineManager redmineManager;
	private final Map<Integer, String> userNameById = new HashMap<>();
	private final Map<Integer, IssueStatus> statusById;
	private final Map<Integer, String> categoryById = new HashMap<>();
	private final Map<Integer, String> trackerById;
	private final Map<Integer, String> priorityById;
	private final Map<Integer, String> versionById = new HashMap<>();

	public CachingRedmineManager(String url, String accessKey, String userName, String password,
			Set<String> projects) {
		this.redmineManager = new RedmineManager(url, accessKey);
		// Credentials are applied unless both are empty, so a user name with an empty password is
		// still sent.
		if (!(userName.isEmpty() && password.isEmpty())) {
			redmineManager.setLogin(userName);
			redmineManager.setPassword(password);
		}

		// The whole IssueStatus is kept, not just its name, because both the name and the closed
		// flag are looked up later.
		statusById = getRemoteListAsMap(redmineManager::getStatuses, IssueStatus::getId, Function.identity());
		trackerById = getRemoteListAsMap(redmineManager::getTrackers, Tracker::getId, Tracker::getName);
		priorityById = getRemoteListAsMap(redmineManager::getIssuePriorities, (IssuePriority p) -> p.getId(),
				IssuePriority::getName);
		for (String projectKey : projects) {
			// Categories are retrieved by project ID, so the project is looked up by its key first.
			categoryById.putAll(getRemoteListAsMap(
					() -> redmineManager.getCategories(redmineManager.getProjectByKey(projectKey).getId()),
					IssueCategory::getId, IssueCategory::getName));
		}
	}

	/**
	 * Runs the remote call and indexes its results by keyMapper. On RedmineException it returns an
	 * empty map, so construction continues and later lookups fall back to placeholders.
	 * Collectors.toMap throws IllegalStateException if two results share a key.
	 */
	private static <T, VALUE> Map<Integer, VALUE> getRemoteListAsMap(
			IFactory<List<T>, RedmineException> redmineCall, Function<T, Integer> keyMapper,
			Function<T, VALUE> valueMapper) {
		try {
			return redmineCall.create().stream()
					.collect(Collectors.toMap(keyMapper, valueMapper));
		} catch (RedmineException e) {
			return new HashMap<>();
		}
	}

	/** @see RedmineManager#getIssues(Map) */
	public List<Issue> getIssues(Map<String, String> parameters) throws BugTrackerException {
		try {
			return redmineManager.getIssues(parameters);
		} catch (RedmineException e) {
			throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
		}
	}

	/** Resolve the status name for the given {@link Integer} */
	public String getStatusName(int statusId) {
		IssueStatus issueStatus = statusById.get(statusId);
		// A status ID missing from the preloaded map, including when the status fetch failed,
		// resolves to "UNKNOWN".
		if (issueStatus == null) {
			return UNKNOWN_STATUS;
		}
		return issueStatus.getName();
	}

	/** @see IssueStatus#isClosed() */
	public boolean isStatusClosed(Integer statusId) {
		IssueStatus issueStatus = statusById.get(statusId);
		if (issueStatus == null) {
			// We assume an issue is closed if we can't determine its status
			return true;
		}
		return issueStatus.isClosed();
	}

	/** Returns the user name of the given user */
	public String getUserNameFromUser(User user) {
		if (user == null) {
			return ANONYMOUS_USER_LOGIN;
		}
		return getUserName(user.getId());
	}

	/** Retrieve a user name from its ID. Derived from the Redmine login name. */
	public String getUserName(int id) {
		// The containsKey check means an ID is fetched at most once. A failed fetch caches
		// "unknown", so for example getUserName(7) failing once returns "unknown" on every later
		// call without contacting the server again.
		if (!userNameById.containsKey(id)) {
			try {
				userNameById.put(id, redmineManager.getUserById(id).getLogin());
			} catch (RedmineException e) {
				// not critical
				userNameById.put(id, ANONYMOUS_USER_LOGIN);
			}
		}
		return userNameById.get(id);
	}

	public String getVersion(int id) {
		// Uses the same memoization as getUserName. A failure caches a text such as "Unknown
		// version 5" for ID 5.
		if (!versionById.containsKey(id)) {
			try {
				versionById.put(id, redmineManager.getVersionById(id)
						.getName());
			} catch (RedmineException e) {
				// not critical
				versionById.put(id, "Unknown version " + id);
			}
		}
		return versionById.get(id);
	}

	public Issue getIssueWithJournal(int id) throws BugTrackerException {
		try {
			// Journals are included so that the history of field changes can be replayed from this
			// issue.
			return redmineManager.getIssueById(id, RedmineManager.INCLUDE.journals);
		} catch (RedmineException e) {
			throw new BugTrackerException("Failed to retrieve bug " + id, e);
		}
	}

	public String getCategory(int id) {
		// Categories are looked up only in the preloaded map. An absent ID 12 yields "Unknown
		// category 12", and trackers and priorities below behave the same way.
		return categoryById.getOrDefault(id, "Unknown category " + id);
	}

	public String getTracker(int id) {
		return trackerById.getOrDefault(id, "Unknown tracker " + id);
	}

	public String getPriority(int id) {
		return priorityById.getOrDefault(id, "Unknown priority " + id);
	}
}
