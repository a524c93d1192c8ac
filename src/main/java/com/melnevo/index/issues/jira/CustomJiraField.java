package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

/** A custom field of Jira issues that is synchronized: its name, its id in Jira and whether it holds a user. */
public class CustomJiraField {

	/** The name of the field. */
	private final String name;

	/** The id of the field in Jira. */
	private final String fieldId;

	/** Whether the field holds a user. */
	private final boolean user;

	/** Constructor. */
	public CustomJiraField(String name, String fieldId, boolean user) {
		this.name = name;
		this.fieldId = fieldId;
		this.user = user;
	}

	/** Returns the name of the field. */
	public String getName() {
		return name;
	}

	/** Returns the id of the field in Jira. */
	public String getFieldId() {
		return fieldId;
	}

	/** Returns whether the field holds a user. */
	public boolean isUser() {
		return user;
	}

	/** Returns the names of the fields. */
	public static List<String> getNames(List<CustomJiraField> fields) {
		List<String> names = new ArrayList<>();
		for (CustomJiraField field : fields) {
			names.add(field.name);
		}
		return names;
	}

	/** Returns the ids of the fields. */
	public static List<String> getFieldIds(List<CustomJiraField> fields) {
		List<String> ids = new ArrayList<>();
		for (CustomJiraField field : fields) {
			ids.add(field.fieldId);
		}
		return ids;
	}
}
