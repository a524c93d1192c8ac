package org.solmerio.lib.commons.string;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Converts between character offsets (0-based) and line numbers (1-based) of
 * a text. Line breaks are "\n", "\r\n" and "\r"; a line break belongs to the
 * line it ends, and a text ending in a line break has an empty last line.
 */
public class LineOffsetConverter {

	/** The offsets at which the lines start (index 0 is line 1). */
	private final int[] lineStarts;

	/** Constructor. */
	public LineOffsetConverter(String text) {
		List<Integer> starts = new ArrayList<>();
		starts.add(0);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
				i++;
				starts.add(i + 1);
			} else if (c == '\n' || c == '\r') {
				starts.add(i + 1);
			}
		}
		lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Returns the line of the offset. Offsets beyond the text count to the
	 * last line, negative ones to the first.
	 */
	public int getLine(int offset) {
		int index = Arrays.binarySearch(lineStarts, offset);
		if (index >= 0) {
			return index + 1;
		}
		// insertion point - 1 is the line starting before the offset
		return Math.max(1, -index - 1);
	}

	/** Returns the offset of the first character of the line. */
	public int getOffset(int line) {
		CCSMAssert.isTrue(isValidLine(line), () -> "Line " + line + " is not in 1.." + getLineCount());
		return lineStarts[line - 1];
	}

	/** Returns whether the line exists in the text. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineStarts.length;
	}

	/** Returns the number of lines. */
	public int getLineCount() {
		return lineStarts.length;
	}
}
