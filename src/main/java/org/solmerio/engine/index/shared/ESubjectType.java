package org.solmerio.engine.index.shared;

/**
 * Defines the two user subject types.
 */
public enum ESubjectType {

	/** Subject corresponds to a single user in Melnevo. */
	USER("User", "Users in Melnevo.", "user"),

	/** Subject corresponds to a group of users in Melnevo. */
	GROUP("Group", "Groups in Melnevo consisting of users.", "users");

	/** The readable name of the subject type used by the UI. */
	public final String readableName;

	/** The description of the subject type used by the UI. */
	public final String description;

	/** The icon class of the subject type used by the UI. */
	public final String iconClass;

	/** Type constructor to create an enum constant. */
	private ESubjectType(String readableName, String description, String iconClass) {
		// Arguments are readable name, description and icon class, in that order. The fields are
		// public final and are read directly.
		this.readableName = readableName;
		this.description = description;
		this.iconClass = iconClass;
	}
}
