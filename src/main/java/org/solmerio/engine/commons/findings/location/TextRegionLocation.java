package org.solmerio.engine.commons.findings.location;

import java.util.Objects;

/**
 * Location of a text region in an element: raw (unfiltered) start and end
 * offsets (-1 if unknown) and lines (1-based, inclusive).
 */
public class TextRegionLocation extends ElementLocation {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Start offset, -1 if unknown. */
	private final int rawStartOffset;

	/** End offset (inclusive), -1 if unknown. */
	private final int rawEndOffset;

	/** Start line. */
	private final int rawStartLine;

	/** End line. */
	private final int rawEndLine;

	/** Constructor. */
	public TextRegionLocation(String location, String uniformPath, int rawStartOffset, int rawEndOffset,
			int rawStartLine, int rawEndLine) {
		super(location, uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the start offset (-1 if unknown). */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the end offset (-1 if unknown). */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the start line. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the end line. */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + rawStartLine + "-" + rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		TextRegionLocation otherLocation = (TextRegionLocation) other;
		return rawStartOffset == otherLocation.rawStartOffset && rawEndOffset == otherLocation.rawEndOffset
				&& rawStartLine == otherLocation.rawStartLine && rawEndLine == otherLocation.rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}
}
