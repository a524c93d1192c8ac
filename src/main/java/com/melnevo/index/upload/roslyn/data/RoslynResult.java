package com.melnevo.index.upload.roslyn.data;

import java.util.List;

/** A result (a reported diagnostic) of a Roslyn analyzer run. */
public class RoslynResult {

	/** The id of the violated rule. */
	private String ruleId;

	/** The level (error, warning, note). */
	private String level;

	/** The message. */
	private String message;

	/** The locations of the result; the first is the primary one. */
	private List<RoslynLocation> locations;

	/** Returns the id of the violated rule. */
	public String getRuleId() {
		return ruleId;
	}

	/** Returns the level. */
	public String getLevel() {
		return level;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the locations; null if the result has none. */
	public List<RoslynLocation> getLocations() {
		return locations;
	}
}
