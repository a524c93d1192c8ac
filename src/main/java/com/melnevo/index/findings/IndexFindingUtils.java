package com.melnevo.index.findings;

import java.util.ArrayList;
import java.util.Collection;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utility methods for {@link IndexFinding}s. */
public class IndexFindingUtils {

	/**
	 * Fills in missing offsets for the given file content.
	 *
	 * @param finding
	 *            the finding to operate on. Only changed if it is a
	 *            {@link TextRegionLocation}.
	 * @param content
	 *            the file content
	 * @param converter
	 *            the converter to use for content
	 * @param logger
	 *            a logger in case of errors
	 */
	public static void fillInMissingOffsets(IndexFinding finding, String content, LineOffsetConverter converter,
			ILogger logger) {
		// Findings with any other location type are left untouched.
		if (finding.getLocation() instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) finding.getLocation();
			finding.setLocation(fillInMissingOffsets(textRegionLocation, converter, content, logger));
		}
	}

	/**
	 * Reads missing offsets of the given {@link TextRegionLocation} from the given
	 * content and mapping.
	 */
	public static TextRegionLocation fillInMissingOffsets(TextRegionLocation location, LineOffsetConverter converter,
			String content, ILogger logger) {
		// The start offset is the first character of the start line, so any column information is
		// lost.
		int startOffset = converter.getOffset(location.getRawStartLine());
		int endOffset = content.length();
		// Holds only when a line follows the end line; otherwise the region runs to the end of the
		// content.
		if (location.getRawEndLine() < converter.getLineCount()) {
			// Ends one character before the next line starts. Example: line 4 starts at offset 20
			// and line 5 at 35, so lines 4..4 give 20..34.
			endOffset = converter.getOffset(location.getRawEndLine() + 1) - 1;
		}
		// An inverted range is clamped to an empty region at the start and logged rather than
		// rejected.
		if (endOffset < startOffset) {
			logger.warn("Incorrect offsets (start:" + startOffset + ", end:" + endOffset + "): "
					+ location.toLocationString() + ". Setting end offset to start offset. ");
			endOffset = startOffset;
		}
		return new TextRegionLocation(location.getLocation(), location.getUniformPath(), startOffset, endOffset,
				location.getRawStartLine(), location.getRawEndLine());
	}

	/**
	 * Let a LocationAdjuster adjust all {@link DetachedFinding} locations for the
	 * given findings
	 *
	 * @param adjuster
	 *            The adjuster to use
	 * @param findings
	 *            The findings to adjust as created by an analyzer
	 * @param logger
	 *            a logger that is used to print warnings in case the
	 *            {@link LocationAdjuster} was not able to adjust the
	 *            {@link ElementLocation}
	 * @return A list containing all findings that could successfully be adjusted.
	 */
	public static <T extends DetachedFinding> ArrayList<T> adjustFindingLocations(LocationAdjuster adjuster,
			Collection<T> findings, ILogger logger) {
		ArrayList<T> newFindings = new ArrayList<>();
		for (T finding : findings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			// A null result means the adjuster could not map the location; the finding is dropped
			// from the result, while kept findings are changed in place.
			if (newLocation != null) {
				finding.setLocation(newLocation);
				newFindings.add(finding);
			} else {
				logger.warn("Could not adjust the finding's location: " + finding);
			}
		}
		return newFindings;
	}
}
