package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Maps positions in generated JavaScript files back to the lines of their
 * original source files using source maps.
 */
public class JavaScriptSourceMapUtils {

	/**
	 * Only the generated column is compared. Binary search therefore needs each line's segments in
	 * ascending generated-column order.
	 */
	private static Comparator<Base64DecodedSegment> binarySearchDecodedSegmentComparator = Comparator
			.comparingInt(Base64DecodedSegment::getGeneratedColumnOffset);

	/**
	 * Returns the original position of a generated source position by
	 * looking it up in the decoded mappings.
	 * 
	 * @return An instance of {@link Base64DecodedSegment} containing the original
	 *         position or null if a mapping could not be found.
	 */
	static Base64DecodedSegment getOriginalPositionFor(int generatedLineNumber, int generatedColumnOffset,
			List<List<Base64DecodedSegment>> decodedSourceMap) {

		// generatedLineNumber is one-based and must be at least 1; line 1 reads index 0. A line
		// beyond the map counts as unmapped.
		if (generatedLineNumber - 1 >= decodedSourceMap.size()) {
			return null;
		}
		List<Base64DecodedSegment> lineMapping = decodedSourceMap.get(generatedLineNumber - 1);
		// A line with any empty segment is treated as unmapped, because the comparator cannot
		// handle null.
		if (lineMapping.contains(null)) {
			return null;
		}
		int matchedIndex = findCorrespondingDecodedSegmentIndex(lineMapping, generatedColumnOffset);
		// -1 means the column lies before the first segment of the line.
		if (matchedIndex < 0 || matchedIndex >= lineMapping.size()) {
			return null;
		}

		return lineMapping.get(matchedIndex);
	}

	/**
	 * Maps a region in the generated file (from: inclusiveStartPosition, to:
	 * exclusiveEndPosition) back to its original position. The result may be
	 * inaccurate, but in any way will at least contain the begin and the end of the
	 * respective source lines and the returned lines are always one-based. Returns
	 * <code>null</code> on failure.
	 */
	public static ReverseMappingResult mapToOriginalSourceLineRegion(
			GeneratedFilePosition inclusiveStartPosition,
			GeneratedFilePosition exclusiveEndPosition,
			JavaScriptSourceMap sourceMap,
			ILogger logger) {
		Base64DecodedSegment mappedInclusiveStartPosition = getOriginalPositionFor(inclusiveStartPosition.line, inclusiveStartPosition.column, sourceMap.getDecodedMapping());
		if (mappedInclusiveStartPosition == null) {
			// we could not determine the correct source file (and thus not a source line
			// either)
			return null;
		}

		Integer startLine = findOriginalStartLine(inclusiveStartPosition, sourceMap);
		Integer endLine = findOriginalEndLine(exclusiveEndPosition, sourceMap, logger);

		if (startLine == null || endLine == null) {
			return null;
		}

		// The source file is taken from the start segment's file index.
		String sourceFileName = sourceMap.getSources().get(mappedInclusiveStartPosition.getOriginalFileIndex());
		return new ReverseMappingResult(sourceFileName, startLine, endLine);
	}

	/**
	 * Finds the original start line of a position in the generated file using the
	 * decoded source map. Returns the one-based original line if a mapping could
	 * be found or else null.
	 *
	 * @param position              The position defining the beginning of a branch.
	 * @param sourceMap             Source map object containing all decoded
	 *                              mapping lines
	 * @return the one-based start line in the original file or null if no valid
	 *         mapping was found
	 */
	private static Integer findOriginalStartLine(
			GeneratedFilePosition position,
			JavaScriptSourceMap sourceMap) {
		Base64DecodedSegment originalInclusiveStartPosition = getOriginalPositionFor(position.line, position.column, sourceMap.getDecodedMapping());

		// we could not determine the correct source file (and thus not a source line
		// either)
		if (originalInclusiveStartPosition == null) {
			return null;
		}

		// Original lines are zero-based in the map. Example: 0 becomes line 1.
		return originalInclusiveStartPosition.getOriginalLineNumber() + 1;
	}

	/**
	 * Determines the last covered line in the original file. The given exclusive
	 * end position is translated to the inclusive end position of the last covered
	 * symbol. If this mapping exists, we can be sure that the entire inclusive end
	 * line is part of the given branch. Otherwise a warning is logged and the
	 * exclusive end position is used instead to make a heuristic guess about the
	 * true end line. This might result in false positives (marking uncovered lines
	 * as covered).
	 *
	 * @param position Exclusive endpoint of a branch in the generated file.
	 * @param logger   ILogger used for emitting a warning in case the inclusive
	 *                 end position cannot be mapped.
	 * @return the one-based last covered line in the original file or null if no
	 *         mapping was found
	 */
	private static Integer findOriginalEndLine(GeneratedFilePosition position,
											   JavaScriptSourceMap sourceMap, ILogger logger) {
		// At column 0 there is no preceding character on the same line, so only the heuristic path
		// applies.
		if (position.column > 0) {
			// Istanbul's exclusive end position points one character behind the last
			// covered symbol. Mapping the character right before it gives the line that
			// is still part of the branch.
			GeneratedFilePosition inclusivePosition = new GeneratedFilePosition(position.line, position.column - 1);
			Base64DecodedSegment inclusiveEndSegment = getOriginalPositionFor(inclusivePosition.line, inclusivePosition.column, sourceMap.getDecodedMapping());
			if (inclusiveEndSegment != null) {
				return inclusiveEndSegment.getOriginalLineNumber() + 1;
			}
			logger.warn("Istanbul reported the exclusive end position " + position + " in the generated file " + sourceMap.getFile() + ". However, the corresponding inclusive end position "
					+ inclusivePosition + " cannot be mapped back to any source file. Attempting heuristic mapping instead.");
		}

		Base64DecodedSegment originalExclusiveEndPosition = getOriginalPositionFor(position.line, position.column, sourceMap.getDecodedMapping());

		// if we can't find a decoded segment for that exclusive end, then
		// we most likely can't even access the file. Thus,
		// returning null here is actually ok
		if (originalExclusiveEndPosition == null) {
			return null;
		}

		// If the line of the end points to a line which was covered by another mapping
		// then we can be sure, that the entire line has been covered.
		if (earlierSegmentExistsOnSameSourceLine(sourceMap, originalExclusiveEndPosition)) {
			return originalExclusiveEndPosition.getOriginalLineNumber() + 1;
		}

		// The correct interpretation of "exclusive" here should mean: the branch only
		// "jumps in" to the next source line at that notation, it does not cover it.
		// Hence, the safest bet is to assume everything but that line is covered.
		// The zero-based line number equals the one-based number of the preceding line.
		return originalExclusiveEndPosition.getOriginalLineNumber();
	}

	/**
	 * Finds the position where the offset is stored in the given line's segment
	 * list using binary search. Returns the index of the segment with exactly that
	 * offset if it exists, otherwise the index of the last segment before the
	 * offset, or -1 if there is no such segment.
	 */
	private static int findCorrespondingDecodedSegmentIndex(List<Base64DecodedSegment> lineMapping,
			int generatedColumnOffset) {
		// The probe only needs a generated column, because the comparator reads nothing else.
		int matchedIndex = Collections.binarySearch(lineMapping,
				new Base64DecodedSegment(generatedColumnOffset, 0, 0, 0),
				binarySearchDecodedSegmentComparator);
		if (matchedIndex < 0) {
			// A miss returns -(insertionPoint)-1, and this turns it into insertionPoint-1.
			// Example: with columns [0,10,20], searching 15 gives -3 and then index 1 (column 10).
			// Searching below 0 gives -1.
			matchedIndex = -matchedIndex - 2; // move one position down
		}
		return matchedIndex;
	}

	/**
	 * Translates a generated source map into a decoded source map.
	 *
	 * @param generatedSourceMap mappings of a source map encoded via Base64 VLQ.
	 * @return decoded source map
	 */
	public static List<List<Base64DecodedSegment>> decodeSourceMap(String generatedSourceMap) {
		// String.split drops trailing empty strings, so trailing empty generated lines get no
		// entry. Lookups for them hit the size check.
		String[] lines = generatedSourceMap.split(";");
		List<List<Base64DecodedSegment>> allDecodedMappings = new ArrayList<>();

		// initialize 'increment' variables that are needed for Base64 VLQ
		int originalLineNumberIncrement = 0;
		int originalColumnOffsetIncrement = 0;
		int fileIndexIncrement = 0;

		for (int i = 0; i < lines.length; i++) {
			String[] mappings = lines[i].split(",");
			List<Base64DecodedSegment> decodedLineMappings = new ArrayList<>();

			// The generated column delta restarts at every generated line.
			int generatedColumnOffsetIncrement = 0;

			for (int j = 0; j < mappings.length; j++) {
				Base64DecodedSegment decodedSegment = Base64VlqDecoder.decode(mappings[j],
						generatedColumnOffsetIncrement, fileIndexIncrement,
						originalLineNumberIncrement, originalColumnOffsetIncrement);
				decodedLineMappings.add(decodedSegment);

				// we do not update the increment variables if we hit a null value, to avoid
				// errors for the next step
				if (decodedSegment != null) {
					// get the values from the decoded segment and update the increment variables
					// for the next segment.
					generatedColumnOffsetIncrement = decodedSegment.getGeneratedColumnOffset();
					fileIndexIncrement = decodedSegment.getOriginalFileIndex();
					originalLineNumberIncrement = decodedSegment.getOriginalLineNumber();
					originalColumnOffsetIncrement = decodedSegment.getOriginalColumnOffset();
				}
			}

			allDecodedMappings.add(decodedLineMappings);
		}

		return allDecodedMappings;
	}

	/**
	 * Returns whether there is any {@link Base64DecodedSegment} with the same file,
	 * the same line number and an earlier offset.
	 *
	 * @param sourceMap The decoded source map
	 * @param referenceSegment The segment to test against
	 */
	public static boolean earlierSegmentExistsOnSameSourceLine(
			JavaScriptSourceMap sourceMap, Base64DecodedSegment referenceSegment) {
		for (List<Base64DecodedSegment> generatedLineMappings : sourceMap.getDecodedMapping()) {
			for (Base64DecodedSegment segment : generatedLineMappings) {
				if (segment != null
						&& segment.getOriginalFileIndex() == referenceSegment.getOriginalFileIndex()
						&& segment.getOriginalLineNumber() == referenceSegment.getOriginalLineNumber()
						&& segment.getOriginalColumnOffset() < referenceSegment.getOriginalColumnOffset()) {
					return true;
				}
			}
		}
		return false;
	}

	public static class ReverseMappingResult {
		/** Path to the corresponding source file as given by the source map. */
		public final String sourceFileName;

		/** The covered (one-based) inclusive start line in the original file. May have a small offset! */
		public final int startLine;

		/** The last covered (one-based) line in the original file. Might be inaccurate! */
		public final int endLine;

		public ReverseMappingResult(
				String sourceFileName,
				int startLine,
				int endLine) {
			this.sourceFileName = sourceFileName;
			this.startLine = startLine;
			this.endLine = endLine;
		}
	}

	/**
	 * Lines are one-based and columns are zero-based, as the field comments state.
	 */
	public static class GeneratedFilePosition {
		/**
		 * Line number in the generated source file. One-based.
		 */
		public final int line;

		/**
		 * Column offset in the generated source file in the respective line. Zero-based.
		 */
		public final int column;

		public GeneratedFilePosition(int line, int column) {
			this.line = line;
			this.column = column;
		}

		@Override
		public String toString() {
			return "[line=" + line + ", column=" + column + "]";
		}
	}
}
