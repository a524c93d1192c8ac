package org.solmerio.engine.index.configuration.model;

/**
 * Available connector types.
 */
public enum EConnectorType {

	/** Connectors providing connections to source code repositories. */
	SOURCE_CODE_REPOSITORY("Source Code Repository"),

	/** Connectors providing connections to issue trackers. */
	ISSUE_TRACKER("Issue Tracker"), 
	
	/** Connectors providing connections to code review tools. */
	CODE_REVIEW("Code Review Tool");

	/** The display name. */
	private final String displayName;

	/** Constructor */
	private EConnectorType(String name) {
		// getName returns this display text, not the constant's name(); CODE_REVIEW yields "Code
		// Review Tool".
		displayName = name;
	}

	/** Returns the display name. */
	public String getName() {
		return displayName;
	}
}
