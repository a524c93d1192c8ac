package com.melnevo.index.repository.git.gerrit.data;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * CommentRange entity in the Gerrit REST API.
 * More documentation can be found here:
 * https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#comment-range
 */
public class CommentRange {

	/**
	 * Field names serve as Gerrit's JSON keys. Lines come from the location's raw line numbers.
	 */
	private final int start_line;
	private final int end_line;

	/** The start_character and end_character are always 0, so only whole lines are covered. */
	private final int start_character;
	private final int end_character;

	/**
	 * Private, so a range can only come from a location or a single line, and its character
	 * offsets are then always 0.
	 */
	private CommentRange(int startLine, int endLine, int startCharacter, int endCharacter) {
		this.start_line = startLine;
		this.end_line = endLine;
		this.start_character = startCharacter;
		this.end_character = endCharacter;
	}

	/** Creates a {@link CommentRange} based on a {@link TextRegionLocation}. */
	public CommentRange(TextRegionLocation location) {
		this(location.getRawStartLine(), location.getRawEndLine(), 0, 0);
	}

	/** Creates a {@link CommentRange} based on a line number. */
	public CommentRange(int line) {
		// Example: new CommentRange(12) covers line 12 through line 12.
		this(line, line, 0, 0);
	}
}
