package org.solmerio.engine.service.permissions.roles;

/**
 * The entities within SolmeRio which are part of basic permission system. As only
 * authenticated users have meaningful permissions in the system, anonymous
 * users are not included.
 */
public enum EBasicPermissionScope {
	
	/** The applications users. */
	USERS("user"),

	/** Groups within the application. */
	GROUPS("group"),

	/** Analysis profiles. */
	ANALYSIS_PROFILES("analysis profile"),

	/** Metric threshold configurations. */
	METRIC_THRESHOLD_CONFIGURATIONS("metric threshold configuration"),

	/** External tool accounts. */
	EXTERNAL_TOOL_ACCOUNTS("system account");

	/** The name which is presented to a user in the UI. */
	public final String readableName;

	/** Creates the enum constant. */
	private EBasicPermissionScope(String readableName) {
		// Readable names are lower-case singular nouns and need not follow the constant name:
		// EXTERNAL_TOOL_ACCOUNTS is shown as "system account".
		this.readableName = readableName;
	}

}
