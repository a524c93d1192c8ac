/*
 * Lists four standard Redmine issue fields that are exported as additional issue fields. Each
 * constant pairs a display name with the property name Redmine uses in journal details. It
 * implements two things: reading the current value from an Issue, and turning an old ID found in a
 * journal into display text through CachingRedmineManager. The display name is also the key under
 * which journal replay overwrites the value, so both paths stay in step.
 */
package com.melnevo.index.issues.redmine;

import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.IssueCategory;
import com.taskadapter.redmineapi.bean.Tracker;
import com.taskadapter.redmineapi.bean.Version;
import com.melnevo.index.issues.BugTrackerException;

/**
 * Default Redmine fields that are exported as additional issue fields.
 */
enum ERedmineDefaultField {
	CATEGORY("Category", "category_id") {
		@Override
		public String accessValue(Issue issue) {
			IssueCategory category = issue.getCategory();
			if (category == null) {
				// An issue without a category yields null. The field is still exported, with a
				// null value.
				return null;
			}
			return category.getName();
		}

		@Override
		public String resolveJournalValue(int value, CachingRedmineManager redmineManager) {
			return redmineManager.getCategory(value);
		}
	},
	PRIORITY("Priority", "priority_id") {
		@Override
		public String accessValue(Issue issue) {
			// Priority comes straight from the issue's text, so no manager lookup is needed for
			// the current value.
			return issue.getPriorityText();
		}

		@Override
		public String resolveJournalValue(int value, CachingRedmineManager redmineManager) {
			return redmineManager.getPriority(value);
		}
	},
	TARGET_VERSION("Target version", "fixed_version_id") {
		@Override
		public String accessValue(Issue issue) {
			Version targetVersion = issue.getTargetVersion();
			if (targetVersion == null) {
				return null;
			}
			return targetVersion.getName();
		}

		@Override
		public String resolveJournalValue(int value, CachingRedmineManager redmineManager) {
			// Unlike the other constants, this may trigger a remote call on a cache miss.
			return redmineManager.getVersion(value);
		}
	},
	TRACKER("Tracker", "tracker_id") {
		@Override
		public String accessValue(Issue issue) {
			Tracker tracker = issue.getTracker();
			if (tracker == null) {
				return null;
			}
			return tracker.getName();
		}

		@Override
		public String resolveJournalValue(int value, CachingRedmineManager redmineManager) {
			return redmineManager.getTracker(value);
		}
	};

	private final String name;
	private final String journalName;

	ERedmineDefaultField(String name, String journalName) {
		this.name = name;
		this.journalName = journalName;
	}

	/**
	 * Uses a linear scan over the four constants and returns null for any other name, such as
	 * "subject". For example, "fixed_version_id" yields TARGET_VERSION, and callers must
	 * null-check the result.
	 */
	public static ERedmineDefaultField getByJournalName(String field) {
		for (ERedmineDefaultField value : values()) {
			if (value.journalName.equals(field)) {
				return value;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	/**
	 * Extracts an additional field from the given Redmine issue.
	 */
	public abstract String accessValue(Issue issue);

	/**
	 * Resolves the given old value in a journal entry. Some values are stored as IDs in
	 * Redmine and need to be resolved using the Redmine REST API.
	 */
	public abstract String resolveJournalValue(int value, CachingRedmineManager redmineManager) throws BugTrackerException;
}
