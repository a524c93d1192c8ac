package com.melnevo.index.upload.roslyn.data;

/** A rule (diagnostic) of a Roslyn analyzer as described in a Roslyn report. */
public class RoslynRule {

	/** The id of the rule, e.g. CA1001. */
	private String id;

	/** The short description. */
	private String shortDescription;

	/** The full description. */
	private String fullDescription;

	/** The default level (error, warning, note). */
	private String defaultLevel;

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the short description. */
	public String getShortDescription() {
		return shortDescription;
	}

	/** Returns the full description. */
	public String getFullDescription() {
		return fullDescription;
	}

	/** Returns the default level. */
	public String getDefaultLevel() {
		return defaultLevel;
	}
}
