package com.melnevo.index.issues;

/** A custom field of an issue tracker, as offered for selection in the connector's configuration. */
public class IssueCustomField {

	/** The id of the field in the issue tracker. */
	private final String id;

	/** The readable name of the field. */
	private final String name;

	/** Whether the field holds user names. */
	private final boolean isUserField;

	/** Constructor. */
	public IssueCustomField(String id, String name, boolean isUserField) {
		this.id = id;
		this.name = name;
		this.isUserField = isUserField;
	}

	/** Returns the id of the field. */
	public String getId() {
		return id;
	}

	/** Returns the readable name of the field. */
	public String getName() {
		return name;
	}

	/** Returns whether the field holds user names. */
	public boolean isUserField() {
		return isUserField;
	}
}
