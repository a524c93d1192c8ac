package org.solmerio.engine.resource.util;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Utility methods for creating finding locations in text elements.
 */
public class ResourceUtils {

	/**
	 * Creates the location of the given 1-based lines of the filtered content, in raw
	 * (unfiltered) coordinates.
	 */
	public static TextRegionLocation createTextRegionLocationForFilteredLines(ITextElement element,
			int filteredStartLine, int filteredEndLine) throws SolmeRioException {
		String filtered = element.getTextContent();
		LineOffsetConverter converter = new LineOffsetConverter(filtered);
		int startLine = Math.max(1, Math.min(filteredStartLine, converter.getLineCount()));
		int endLine = Math.max(startLine, Math.min(filteredEndLine, converter.getLineCount()));
		int startOffset = converter.getOffset(startLine);
		int endOffset = endLine < converter.getLineCount() ? converter.getOffset(endLine + 1) - 1
				: filtered.length() - 1;
		while (endOffset > startOffset && (filtered.charAt(endOffset) == '\n' || filtered.charAt(endOffset) == '\r')) {
			endOffset--;
		}
		return createTextRegionLocationForFilteredOffsets(element, startOffset, Math.max(startOffset, endOffset));
	}

	/**
	 * Creates the location of the given offsets (inclusive) of the filtered content, in raw
	 * (unfiltered) coordinates.
	 */
	public static TextRegionLocation createTextRegionLocationForFilteredOffsets(ITextElement element,
			int filteredStartOffset, int filteredEndOffset) throws SolmeRioException {
		int rawStartOffset = element.getUnfilteredOffset(filteredStartOffset);
		int rawEndOffset = element.getUnfilteredOffset(filteredEndOffset);
		return new TextRegionLocation(element.getLocation(), element.getUniformPath(), rawStartOffset, rawEndOffset,
				element.convertUnfilteredOffsetToLine(rawStartOffset),
				element.convertUnfilteredOffsetToLine(rawEndOffset));
	}
}
