package com.melnevo.index.issues.jira;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A POJO representing a JIRA Issue in the JSON format delivered by the REST API.
 */
class JiraJsonIssue implements Serializable {

	/** The project key. */
	static final String PROJECT_KEY = "project";

	/** Version UID. */
	public static final long serialVersionUID = 1;

	/** Issue key, e.g. <b>ABC</b>-123. */
	public String key;

	/** Issue fields */
	public Fields fields;

	/** The change log. */
	public ChangeLog changelog;

	/** Issue fields. */
	public static class Fields {

		/** The summary */
		public String summary;

		/** The assignee */
		public User assignee;

		/** The reporter */
		public User reporter;

		/** The description */
		public String description;

		/** The created time */
		public Date created;

		/** The updated time */
		public Date updated;

		/** The type */
		public IssueType issuetype;

		/** The linked issues. */
		public List<IssueLink> issuelinks;

		/** The priority */
		public Priority priority;

		/** The status */
		public Status status;

		/** The resolution */
		public Resolution resolution;

		/** The fix versions */
		public List<FixVersion> fixVersions;

		/** The components */
		public List<Component> components;

		/** The labels */
		public List<String> labels;

		/** The name of the label field */
		public static final String LABELS_FIELD_NAME = "Labels";
	}

	/** An issue field which holds a name. */
	public static abstract class FieldWithName {
		/** The name */
		public String name;
	}

	/** Resolution field. */
	public static class Resolution extends FieldWithName {
		/** The field name. */
		public static final String FIELD_NAME = "Resolution";
	}

	/** Priority field. */
	public static class Priority extends FieldWithName {

		/** The field ID */
		public String id;

		/** The field name. */
		public static final String FIELD_NAME = "Priority";
	}

	/** Fix version field. */
	public static class FixVersion extends FieldWithName {

		/** The field name. */
		public static final String FIELD_NAME = "Fix Version";
	}

	/** Component field. */
	public static class Component extends FieldWithName {

		/** The field name. */
		public static final String FIELD_NAME = "Component";
	}

	/** Issue type field. */
	public static class IssueType extends FieldWithName {

		/** The field description. */
		@SuppressWarnings("unused")
		public String description;

		/** The field ID */
		public String id;

		/** The field name. */
		public static final String FIELD_NAME = "Type";
	}

	/** User field. */
	public static class User extends FieldWithName {

		/** The field display name. */
		@SuppressWarnings("unused")
		public String displayName;

		/** Indicates if the user is active. */
		@SuppressWarnings("unused")
		public boolean active;
	}

	/** Issue status. */
	public static class Status extends FieldWithName {

		/** The status description. */
		@SuppressWarnings("unused")
		public String description;
	}

	/** The change log. */
	public static class ChangeLog {

		/** The change log entries. */
		public HistoryEntry[] histories;
	}

	/** Entry in the change log. */
	public static class HistoryEntry {

		/** Time when the change was made. */
		public Date created;

		/** The field change items. */
		public HistoryChangeItem[] items;

		/** Returns a string representation of this change log entry. */
		@Override
		public String toString() {
			// Arrays.toString prints "null" when there are no items.
			return "HistoryEntry [created=" + created + ", items=" + Arrays.toString(items) + "]";
		}
	}

	/** Single change item. */
	public static class HistoryChangeItem {

		/** The field. */
		public String field;

		/** The field type. */
		@SuppressWarnings("unused")
		public String fieldtype;

		/** The from string. */
		public String fromString;

		/** Returns a string representation of this change item. */
		@Override
		public String toString() {
			return "HistoryChangeItem [field=" + field + ", fieldtype=" + fieldtype + ", fromString=" + fromString
					+ "]";
		}
	}

	/** Issue link field. */
	public static class IssueLink extends FieldWithName {

		/** ID of the link. */
		@SuppressWarnings("unused")
		public String id;

		/** Type of the link. */
		public IssueLinkType type;

		/** The inward issue. */
		public JiraJsonIssue inwardIssue;
	}

	/** Type of an issue link. */
	public static class IssueLinkType extends FieldWithName {

		/** The name of this link as seen from the inward issue. */
		public String inward;
	}

	/**
	 * Converts a {@link JiraJsonIssue} to a {@link MelnevoIssue}.
	 * 
	 * @param url
	 *            The url.
	 * @param customFieldNames
	 *            List of custom field names. Order matters! The i-th element in this list must correspond to the i-th
	 *            element in customFieldValues.
	 * @param customFieldValues
	 *            List of custom field values. Order matters! The i-th element in this list must correspond to the i-th
	 *            element in customFieldNames.
	 */
	public MelnevoIssue toIssue(String url, ArrayList<String> customFieldNames,
			ArrayList<String> customFieldValues) {

		// A missing fields object becomes an empty one, so every optional value below falls back
		// to empty text, zero or null.
		Fields jiraIssueFields = fields;
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}
		// The two lists are kept parallel: each name added is followed by exactly one value at the
		// same index.
		List<String> additionalFieldNames = new ArrayList<>();
		List<String> additionalFieldValues = new ArrayList<>();

		additionalFieldNames.add(PROJECT_KEY);
		// Splits at the first dash: "ABC-123" gives "ABC", a key without a dash is used whole, and
		// a null key throws.
		additionalFieldValues.add(key.split("-")[0]);
		// Built-in fields are added only when present, so the index of a given name differs from
		// issue to issue.
		if (jiraIssueFields.issuetype != null) {
			additionalFieldNames.add(IssueType.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.issuetype.name);
		}
		if (jiraIssueFields.priority != null) {
			additionalFieldNames.add(Priority.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.priority.name);
		}
		if (jiraIssueFields.resolution != null) {
			additionalFieldNames.add(Resolution.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.resolution.name);
		}
		// Names are joined with commas, e.g. versions "1.0" and "2.0" become "1.0,2.0"; null or
		// empty lists add no entry.
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.fixVersions)) {
			additionalFieldNames.add(FixVersion.FIELD_NAME);
			additionalFieldValues.add(StringUtils.concat(
					CollectionUtils.map(jiraIssueFields.fixVersions, fixVersion -> fixVersion.name), ","));
		}
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.components)) {
			additionalFieldNames.add(Component.FIELD_NAME);
			additionalFieldValues
					.add(StringUtils.concat(CollectionUtils.map(jiraIssueFields.components, component -> component.name),
							","));
		}
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.labels)) {
			additionalFieldNames.add(Fields.LABELS_FIELD_NAME);
			additionalFieldValues.add(StringUtils.concat(jiraIssueFields.labels, ","));
		}

		// Custom pairs come after the built-in ones; lists of unequal length or different order
		// would shift the pairing of names and values.
		additionalFieldNames.addAll(customFieldNames);
		additionalFieldValues.addAll(customFieldValues);

		// The issue counts as resolved whenever a resolution object is present, whatever its name.
		return new MelnevoIssue(key, StringUtils.emptyIfNull(jiraIssueFields.summary),
				getNameOrEmpty(jiraIssueFields.assignee), getNameOrEmpty(jiraIssueFields.reporter),
				StringUtils.emptyIfNull(jiraIssueFields.description),
				getTimeOrZero(jiraIssueFields.created), getTimeOrZero(jiraIssueFields.updated),
				getNameOrEmpty(jiraIssueFields.status), jiraIssueFields.resolution != null, url, additionalFieldNames,
				additionalFieldValues, getParentIdOrNull(jiraIssueFields.issuelinks));
	}

	/**
	 * Returns the key of the inward issue of the first link of type "Parent", or
	 * <code>null</code> if there is none.
	 */
	private static String getParentIdOrNull(List<IssueLink> issueLinks) {
		if (issueLinks == null) {
			return null;
		}
		for (IssueLink issueLink : issueLinks) {
			// Matches the link type name "Parent" exactly and case-sensitively, and the first
			// match wins; a link without a type throws.
			if (issueLink.type.name.equals("Parent") && issueLink.inwardIssue != null) {
				return issueLink.inwardIssue.key;
			}
		}
		return null;
	}

	/** Returns the name of the given field. */
	private static String getNameOrEmpty(FieldWithName field) {
		// Both a missing field and a missing name yield the empty string.
		if (field == null) {
			return "";
		}
		return StringUtils.emptyIfNull(field.name);
	}

	/**
	 * Returns the time this field denotes or <code>0</code> if <code>null</code>.
	 */
	private static long getTimeOrZero(Date date) {
		// A missing date becomes 0, the epoch.
		if (date == null) {
			return 0;
		}
		return date.getTime();
	}
}
