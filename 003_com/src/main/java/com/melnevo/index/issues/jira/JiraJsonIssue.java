package com.melnevo.index.issues.jira;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * JSON structure of the subset of JIRA issue fields that we request.
 */
@SuppressWarnings("unused")
class JiraJsonIssue implements Serializable {

	public static final long serialVersionUID = 1L;

	/** The issue key. */
	public String key;

	/** The fields. */
	public Fields fields;

	/** JSON structure for the change log. */
	public ChangeLog changelog;

	/**
	 * JSON structure for JIRA issue fields.
	 */
	public static class Fields {
		/** The title. */
		public String summary;

		/** The assignee. User name. */
		public User assignee;

		/** The reporter. User name. */
		public User reporter;

		/** Description. */
		public String description;

		/** Creation date. */
		public Date created;

		/** Update date (last modified). */
		public Date updated;

		/** Current status. */
		public Status status;

		/** Resolution, `null` if none. */
		public FieldWithName resolution;
	}

	/** Field with a `name` attribute. */
	public static class FieldWithName {
		/**
		 * Assignee, reporter and status are reduced to this value in toIssue.
		 */
		public String name;
	}

	/** JIRA user data. */
	public static class User extends FieldWithName {
		public String displayName;
		public boolean active;
	}

	/** JIRA status. */
	public static class Status extends FieldWithName {
		public String description;
	}

	/** JIRA change log. */
	public static class ChangeLog {
		/**
		 * Stays null when the change log was not part of the JSON.
		 */
		public HistoryEntry[] histories;
	}

	/** JIRA change log entry (a set of changes that were committed together). */
	public static class HistoryEntry {
		public Date created;
		public HistoryChangeItem[] items;
	}

	/** JIRA change log item (a single changed field). */
	public static class HistoryChangeItem {
		public String field;
		public String fieldtype;
		public String fromString;
	}

	/**
	 * Convert this into {@link MelnevoIssue}.
	 *
	 * @param url
	 *            the issue URL.
	 * @param customFieldNames
	 *            the names of the custom fields.
	 * @param customFieldValues
	 *            the values of the custom fields, parallel to
	 *            `customFieldNames`.
	 *
	 * @return the issue.
	 */
	public MelnevoIssue toIssue(String url, ArrayList<String> customFieldNames,
			ArrayList<String> customFieldValues) {

		Fields jiraIssueFields = fields;
		// A missing fields object is treated as empty, so every value falls back to its default.
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}

		// Missing strings become "", missing dates 0, and only the presence of a resolution sets
		// the resolved flag.
		return new MelnevoIssue(key,
				Optional.ofNullable(jiraIssueFields.summary).orElse(""),
				Optional.ofNullable(jiraIssueFields.assignee).map(fieldName -> fieldName.name).orElse(""),
				Optional.ofNullable(jiraIssueFields.reporter).map(fieldName -> fieldName.name).orElse(""),
				Optional.ofNullable(jiraIssueFields.description).orElse(""),
				Optional.ofNullable(jiraIssueFields.created).map(Date::getTime).orElse(0L),
				Optional.ofNullable(jiraIssueFields.updated).map(Date::getTime).orElse(0L),
				Optional.ofNullable(jiraIssueFields.status).map(status -> status.name).orElse(""),
				jiraIssueFields.resolution != null, url, customFieldNames,
				customFieldValues);
	}
}
