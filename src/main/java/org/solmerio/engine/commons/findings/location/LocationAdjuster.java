package org.solmerio.engine.commons.findings.location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * Moves locations in an original text to the matching places in an adjusted
 * version of it (e.g. findings computed on an uploaded file version onto the
 * indexed version). Lines are matched by a diff of the texts that ignores
 * leading and trailing white space; lines (1-based) that were removed cannot
 * be mapped.
 */
public class LocationAdjuster {

	/** The adjusted line (0-based) of each original line, -1 if it was removed. */
	private final int[] adjustedLines;

	/** Start offsets of the lines of the adjusted text, plus its length at the end. */
	private final int[] adjustedLineOffsets;

	/** Lengths of the lines of the adjusted text (without line breaks). */
	private final int[] adjustedLineLengths;

	/** Uniform path of the adjusted locations, <code>null</code> to keep the original ones. */
	private final String uniformPath;

	/** Constructor keeping the uniform paths of the locations. */
	public LocationAdjuster(String originalText, String adjustedText) {
		this(originalText, adjustedText, null);
	}

	/** Constructor giving adjusted locations the uniform path. */
	public LocationAdjuster(String originalText, String adjustedText, String uniformPath) {
		this.uniformPath = uniformPath;
		List<String> originalLines = Arrays.asList(originalText.split("\r\n|\r|\n", -1));
		String[] adjusted = adjustedText.split("\r\n|\r|\n", -1);
		List<String> adjustedLineList = Arrays.asList(adjusted);
		adjustedLineOffsets = new int[adjusted.length + 1];
		adjustedLineLengths = new int[adjusted.length];
		int offset = 0;
		int lineIndex = 0;
		for (int i = 0; i < adjusted.length; i++) {
			adjustedLineOffsets[i] = offset;
			adjustedLineLengths[i] = adjusted[i].length();
			offset += adjusted[i].length();
			if (offset < adjustedText.length() && adjustedText.charAt(offset) == '\r') {
				offset++;
			}
			if (offset < adjustedText.length() && adjustedText.charAt(offset) == '\n') {
				offset++;
			}
			lineIndex++;
		}
		adjustedLineOffsets[lineIndex] = adjustedText.length();
		adjustedLines = mapLines(originalLines, adjustedLineList);
	}

	/** Returns the adjusted line of each original line (-1 for removed ones). */
	private static int[] mapLines(List<String> originalLines, List<String> adjustedLines) {
		Diff.Delta<String> delta = Diff.computeDelta(originalLines, adjustedLines, (a, b) -> a.trim().equals(b.trim()));
		boolean[] removed = new boolean[originalLines.size()];
		boolean[] inserted = new boolean[adjustedLines.size()];
		for (int i = 0; i < delta.getSize(); i++) {
			int position = delta.getPosition(i);
			if (position < 0) {
				removed[-position - 1] = true;
			} else {
				inserted[position - 1] = true;
			}
		}
		int[] mapping = new int[originalLines.size()];
		int adjusted = 0;
		for (int original = 0; original < originalLines.size(); original++) {
			if (removed[original]) {
				mapping[original] = -1;
				continue;
			}
			while (inserted[adjusted]) {
				adjusted++;
			}
			mapping[original] = adjusted++;
		}
		return mapping;
	}

	/** Returns the adjusted line (1-based) of the original line, -1 if it cannot be mapped. */
	private int adjust(int line) {
		if (line < 1 || line > adjustedLines.length || adjustedLines[line - 1] < 0) {
			return -1;
		}
		return adjustedLines[line - 1] + 1;
	}

	/** Returns the adjusted line (1-based) as region, <code>null</code> (logged) if it cannot be mapped. */
	public SimpleRegion adjustLine(int line, ILogger logger) {
		return adjustLine(line, logger, "");
	}

	/**
	 * Returns the adjusted line (1-based) as region, <code>null</code> if it
	 * cannot be mapped, which is logged with the given text appended.
	 */
	public SimpleRegion adjustLine(int line, ILogger logger, String appendToErrorMessage) {
		int adjustedLine = adjust(line);
		if (adjustedLine < 0) {
			logger.debug("Line " + line + " does not exist in the adjusted text" + appendToErrorMessage);
			return null;
		}
		return new SimpleRegion(adjustedLine, adjustedLine);
	}

	/**
	 * Returns the location in the adjusted text, <code>null</code> if a text
	 * region lies completely in removed lines. Regions keep the lines that
	 * remain; their offsets are those of the adjusted lines.
	 */
	public ElementLocation adjustLocation(ElementLocation location) {
		String path = location.getUniformPath();
		if (uniformPath != null) {
			path = uniformPath;
		}
		if (location instanceof TextRegionLocation) {
			return adjustRegion((TextRegionLocation) location, path);
		}
		if (location instanceof QualifiedNameLocation) {
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					location.getLocation(), path);
		}
		return new ElementLocation(location.getLocation(), path);
	}

	/** Returns the adjusted text region or <code>null</code>. */
	private TextRegionLocation adjustRegion(TextRegionLocation region, String path) {
		List<Integer> lines = new ArrayList<>();
		for (int line = region.getRawStartLine(); line <= region.getRawEndLine(); line++) {
			int adjustedLine = adjust(line);
			if (adjustedLine > 0) {
				lines.add(adjustedLine);
			}
		}
		if (lines.isEmpty()) {
			return null;
		}
		int startLine = lines.get(0);
		int endLine = lines.get(lines.size() - 1);
		int startOffset = adjustedLineOffsets[startLine - 1];
		int endOffset = Math.max(startOffset, adjustedLineOffsets[endLine - 1] + adjustedLineLengths[endLine - 1] - 1);
		return new TextRegionLocation(region.getLocation(), path, startOffset, endOffset, startLine, endLine);
	}
}
