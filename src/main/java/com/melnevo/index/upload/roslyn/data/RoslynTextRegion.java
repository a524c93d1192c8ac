package com.melnevo.index.upload.roslyn.data;

/** A region in text. */
public class RoslynTextRegion {

	private Integer startLine;

	private Integer startColumn;

	private Integer endLine;

	private Integer endColumn;

	public Integer getStartLine() {
		return startLine;
	}

	public void setStartLine(Integer startLine) {
		this.startLine = startLine;
	}

	/** Returns the start column, defaulting to 1 if not set. */
	public Integer getStartColumn() {
		if (startColumn == null) {
			return 1;
		}
		return startColumn;
	}

	public void setStartColumn(Integer startColumn) {
		this.startColumn = startColumn;
	}

	/** Returns the end line, which itself is inclusive. */
	public Integer getEndLine() {
		// No end line means a one-line region. The result is still null if startLine is null too.
		if (endLine == null) {
			return startLine;
		}
		return endLine;
	}

	/**
	 * Sets the end line, which is inclusive.
	 */
	public void setEndLine(Integer endLine) {
		this.endLine = endLine;
	}

	/** Returns the end column, which itself is exclusive. */
	public Integer getEndColumn() {
		// A missing end column is only filled in when an end line exists. On the same line this
		// uses the raw startColumn; on any other line it uses column 1.
		if (endLine != null && endColumn == null) {
			if (endLine.equals(startLine)) {
				return startColumn;
			}
			return 1;
		}
		return endColumn;
	}

	public void setEndColumn(Integer endColumn) {
		this.endColumn = endColumn;
	}

}
