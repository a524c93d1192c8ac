/*
 * Synchronizes Redmine issues into MelnevoIssue records. init must run first, because it builds
 * the CachingRedmineManager from the inherited URL, credentials and project set. Changed issues
 * are fetched per project across all statuses, then converted with the default fields followed by
 * the configured custom fields. History is rebuilt by starting from an issue's current state and
 * walking its journal entries newest first. Each entry's old values are undone to produce the
 * preceding snapshot.
 */
package com.melnevo.index.issues.redmine;

import com.taskadapter.redmineapi.bean.CustomField;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.Journal;
import com.taskadapter.redmineapi.bean.JournalDetail;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.TrackerSynchronizerBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes an issue store from Redmine.
 */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from Redmine.")
public class RedmineSynchronizer extends TrackerSynchronizerBase<Issue> {

	/**
	 * These are Redmine issue query parameter names. "status_id" is also the journal detail name
	 * for status changes.
	 */
	private static final String REDMINE_UPDATED_ON_PARAMETER = "updated_on";
	private static final String REDMINE_STATUS_PARAMETER = "status_id";
	private static final String REDMINE_PROJECT_PARAMETER = "project_id";

	/** The API access key. */
	private String apiAccessKey;

	/** Manager responsible for accessing the Redmine REST API */
	private CachingRedmineManager redmineManager;

	/** Sets the API access key. */
	@ASolmeRioParameter(name = "redmine", minOccurrences = 1, maxOccurrences = 1, description = "The configuration for redmine")
	public void setAPIAccessKey(
			@ASolmeRioAttribute(name = "api-access-key", description = "The API access key") String apiAccessKey) {
		CCSMAssert.isFalse(StringUtils.isEmpty(apiAccessKey), "API access key can not be empty.");
		this.apiAccessKey = apiAccessKey;
	}

	/** Initializes the Redmine manager */
	@Override
	protected void init() {
		this.redmineManager = new CachingRedmineManager(url, apiAccessKey, userName, password, projects);
	}

	@Override
	protected List<Issue> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {

		List<Issue> issueList = new ArrayList<>();
		Map<String, String> parameters = new HashMap<>();

		// Fetch all bugs, not just the open ones
		parameters.put(REDMINE_STATUS_PARAMETER, "*");

		// A timestamp of -1 means there was no previous scan, so no date filter is added and every
		// issue is fetched.
		if (lastScanTimestamp != -1) {
			String formattedDate = dateFormat.format(new Date(lastScanTimestamp));
			parameters.put(REDMINE_UPDATED_ON_PARAMETER, ">=" + formattedDate);
		}

		if (projects.isEmpty()) {
			issueList.addAll(redmineManager.getIssues(parameters));
		} else {
			// The same parameter map is reused, and project_id is overwritten on each pass.
			// Results are concatenated without removing duplicates.
			for (String project : projects) {
				parameters.put(REDMINE_PROJECT_PARAMETER, project);
				issueList.addAll(redmineManager.getIssues(parameters));
			}
		}

		return issueList;
	}

	@Override
	protected MelnevoIssue convertIssue(Issue issue) {
		String id = String.valueOf(issue.getId());
		String assignee = redmineManager.getUserNameFromUser(issue.getAssignee());
		String author = redmineManager.getUserNameFromUser(issue.getAuthor());

		// The trailing slash is stripped so that a base ending in "/" with ID 42 still yields base
		// + "/issues/42" without a double slash.
		String issueUrl = StringUtils.stripSuffix(url, "/") + "/issues/" + id;

		ArrayList<String> additionalFieldNames = new ArrayList<>();
		ArrayList<String> additionalFieldValues = new ArrayList<>();
		// Default fields come first in enum order, then custom fields. Names and values are kept
		// aligned by index in the two lists.
		for (ERedmineDefaultField defaultField : ERedmineDefaultField.values()) {
			additionalFieldNames.add(defaultField.getName());
			additionalFieldValues.add(defaultField.accessValue(issue));
		}

		for (int i = 0; i < customFields.size(); i++) {
			String fieldName = customFields.getFirst(i);
			String fieldValue = issue.getCustomField(fieldName);
			if (fieldValue == null) {
				// A null value might indicate that the custom field does not exist, so it is skipped
				getLogger().warn("No such custom field: " + fieldName);
				continue;
			}
			// The pair's second element marks a field whose value is a user ID. That ID is
			// replaced by the login, and a non-numeric value becomes null.
			if (customFields.getSecond(i)) {
				fieldValue = resolveNullableId(fieldValue, redmineManager::getUserName);
			}

			additionalFieldNames.add(fieldName);
			additionalFieldValues.add(fieldValue);
		}

		// Statuses unknown to the cache count as closed.
		return new MelnevoIssue(id, issue.getSubject(), assignee, author, issue.getDescription(),
				issue.getCreatedOn().getTime(), issue.getUpdatedOn().getTime(), issue.getStatusName(),
				redmineManager.isStatusClosed(issue.getStatusId()), issueUrl, additionalFieldNames,
				additionalFieldValues, null);
	}

	@Override
	protected String getIdForIssue(Issue issue) {
		return Integer.toString(issue.getId());
	}

	@Override
	protected Long getUpdatedOnTimestamp(Issue issue) {
		return issue.getUpdatedOn().getTime();
	}

	@Override
	protected List<MelnevoIssue> retrieveConvertedIssueHistory(List<String> ids, long notBeforeTimestamp)
			throws BugTrackerException {
		List<MelnevoIssue> result = new ArrayList<>();
		for (String id : ids) {
			retrieveConvertedIssueHistory(id, notBeforeTimestamp, result);
		}
		return result;
	}

	/**
	 * Each journal entry at or after the cutoff records the current snapshot stamped with that
	 * entry's time, then reverts it to the older state. The newest-first order lets the loop stop
	 * at the first older entry. For example, with entries at 30 and 20, creation at 10 and a
	 * cutoff of 15, two snapshots are recorded (at 30 and 20) and the creation snapshot is
	 * skipped.
	 */
	private void retrieveConvertedIssueHistory(String id, long notBeforeTimestamp, List<MelnevoIssue> result)
			throws BugTrackerException {
		Issue issue = redmineManager.getIssueWithJournal(Integer.parseInt(id));
		MelnevoIssue convertedIssue = convertIssue(issue);

		// Journal details name custom fields by numeric ID, so this map translates those IDs back
		// to field names.
		Map<Integer, String> customFieldsById = issue.getCustomFields().stream()
				.collect(Collectors.toMap(CustomField::getId, CustomField::getName));

		List<Journal> journalEntries = CollectionUtils.sort(issue.getJournals(),
				Comparator.comparingLong((Journal journal) -> journal.getCreatedOn().getTime()).reversed());
		for (Journal journalEntry : journalEntries) {
			if (journalEntry.getCreatedOn().getTime() < notBeforeTimestamp) {
				break;
			}
			convertedIssue.setUpdated(journalEntry.getCreatedOn().getTime());
			result.add(convertedIssue);
			convertedIssue = applyJournalEntry(convertedIssue, journalEntry, customFieldsById);
		}
		if (issue.getCreatedOn().getTime() >= notBeforeTimestamp) {
			convertedIssue.setUpdated(issue.getCreatedOn().getTime());
			result.add(convertedIssue);
		}
	}

	/**
	 * Returns a copy of the given issue where those fields are overwritten with the old values
	 * kept in the {@link Journal} entry.
	 */
	private MelnevoIssue applyJournalEntry(MelnevoIssue issue, Journal journalEntry,
											 Map<Integer, String> customFieldsById) throws BugTrackerException {

		// A deep copy is made so the snapshot already added to the result is not altered by the
		// changes applied below.
		MelnevoIssue result = SerializationUtils.cloneBySerialization(issue,
				Thread.currentThread().getContextClassLoader());

		for (JournalDetail detail : journalEntry.getDetails()) {
			// This is the value before the change. It is null when the field was previously empty.
			String value = detail.getOldValue();
			switch (detail.getName()) {
				case "assigned_to_id":
					result.setAssignee(resolveNullableId(value, redmineManager::getUserName));
					break;
				case "subject":
					result.setSubject(value);
					break;
				case REDMINE_STATUS_PARAMETER:
					// A status change stores the old status ID, which is resolved to both a name
					// and the closed flag.
					int statusId = Integer.parseInt(value);
					result.setStatus(redmineManager.getStatusName(statusId));
					result.setClosed(redmineManager.isStatusClosed(statusId));
					break;
				default:
					applyCustomFieldEntry(result, detail, value, customFieldsById);
					break;
			}
		}

		return result;
	}

	/**
	 * Applies the given old value from the given journal change entry to the given
	 * issue.
	 */
	private void applyCustomFieldEntry(MelnevoIssue result, JournalDetail detail, String value,
									   Map<Integer, String> customFieldsById) throws BugTrackerException {
		// Default fields are written under their display name, the same key convertIssue uses.
		// Journal details for other attributes leave the snapshot unchanged.
		ERedmineDefaultField field = ERedmineDefaultField.getByJournalName(detail.getName());
		if (field != null) {
			result.setCustomField(field.getName(),
					resolveNullableId(value, id -> field.resolveJournalValue(id, redmineManager)));
		} else if (detail.getProperty().equals("cf")) {
			String fieldName = resolveNullableId(detail.getName(), customFieldsById::get);

			if (fieldName != null && isCustomFieldConfigured(fieldName)) {
				if (isUsernameField(fieldName)) {
					value = resolveNullableId(value, redmineManager::getUserName);
				}
				result.setCustomField(fieldName, value);
			}
		}
	}

	/** Parses the given ID (if not null) and returns the corresponding object using the given function. */
	private static <T, X extends Exception> T resolveNullableId(String id,
																CollectionUtils.FunctionWithException<Integer, T, X> function) throws X {
		// Null and non-numeric IDs both yield null, while exceptions thrown by the function
		// propagate.
		if (id == null) {
			return null;
		}

		try {
			return function.apply(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
