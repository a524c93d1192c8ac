package org.solmerio.engine.index.shared;

import java.io.Serializable;

/**
 * A clone instance located at a uniform path: its raw lines (1-based, inclusive) and raw offsets
 * (start inclusive, end exclusive).
 */
public class CloneInfo implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the element holding the instance. */
	private final String uniformPath;

	/** The first line. */
	private final int startLine;

	/** The last line. */
	private final int endLine;

	/** The start offset. */
	private final int startOffset;

	/** The end offset (exclusive). */
	private final int endOffset;

	/** Constructor. */
	public CloneInfo(String uniformPath, int startLine, int endLine, int startOffset, int endOffset) {
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** Returns the uniform path of the element holding the instance. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the start offset. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset (exclusive). */
	public int getEndOffset() {
		return endOffset;
	}
}
