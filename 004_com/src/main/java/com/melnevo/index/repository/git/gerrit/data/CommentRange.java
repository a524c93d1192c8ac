package com.melnevo.index.repository.git.gerrit.data;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Represents a range of characters. Notable this range must have entire lines!
 * Meaning the value of start_character and end_character <br>
 * <b>can NOT</b> be used!
 */
public class CommentRange {

	private final int start_line;
	private final int end_line;

	private final int start_character;
	private final int end_character;

	public CommentRange(int startLine, int endLine, int startCharacter, int endCharacter) {
		start_line = startLine;
		end_line = endLine;

		start_character = startCharacter;
		end_character = endCharacter;
	}

	/**
	 * Character positions are always 0 here, so this range only ever covers whole lines, from the
	 * raw start line to the raw end line.
	 */
	public CommentRange(TextRegionLocation location) {
		this(location.getRawStartLine(), location.getRawEndLine(), 0, 0);
	}
}
