package com.melnevo.index.tracking.algorithm;

/**
 * A unit (token) of the content of a tracked element. Units are equal if their texts are, so that diffs of unit
 * lists ignore the positions.
 */
public class TrackedUnit {

	/** The text of the unit. */
	private final String text;

	/** The start offset of the unit in the element's content. */
	private final int startOffset;

	/** The end offset (inclusive) of the unit in the element's content. */
	private final int endOffset;

	/** The (1-based) line of the unit. */
	private final int line;

	/** Constructor. */
	public TrackedUnit(String text, int startOffset, int endOffset, int line) {
		this.text = text;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.line = line;
	}

	/** Returns the (1-based) line. */
	public int getLine() {
		return line;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the start offset. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset (inclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof TrackedUnit && ((TrackedUnit) obj).text.equals(text);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return text.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return text;
	}
}
