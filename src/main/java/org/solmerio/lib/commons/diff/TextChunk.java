package org.solmerio.lib.commons.diff;

/** A piece of text compared by a differ, with its offsets and lines. */
public class TextChunk {

	/** The start offset (inclusive). */
	private final int startOffset;

	/** The end offset (exclusive). */
	private final int endOffset;

	/** The start line. */
	private final int startLine;

	/** The end line. */
	private final int endLine;

	/** The text compared. */
	private final String comparisonText;

	/** Constructor. */
	public TextChunk(int startOffset, int endOffset, int startLine, int endLine, String comparisonText) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.startLine = startLine;
		this.endLine = endLine;
		this.comparisonText = comparisonText;
	}

	/** Returns the start offset (inclusive). */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset (exclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** Returns the start line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the end line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the text compared. */
	public String getComparisonText() {
		return comparisonText;
	}
}
