package com.melnevo.index.testgap;

import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

public class TestGapLineCoverageUtils {

	/**
	 * Creates a line coverage info for the given element where the covered lines are inferred based on the
	 * provided method locations. All lines of each method are marked as partially covered.
	 */
	public static LineCoverageInfo createLineCoverageInfo(TokenElementInfo element, long timestamp, List<MethodLocation> methodLocations) {
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		LineCoverageInfo info = new LineCoverageInfo(timestamp, true);
		for (MethodLocation methodLocation : methodLocations) {
			OffsetBasedRegion methodRegion = methodLocation.getRegion();
			// Both the start and the end line are marked, so a method spanning lines 4 to 6 marks
			// 4, 5 and 6. Lines shared by overlapping methods are simply marked again.
			int startLine = converter.getLine(methodRegion.getStart());
			int endLine = converter.getLine(methodRegion.getEnd());

			for (int line = startLine; line <= endLine; line++) {
				info.addLineCoverage(line, ELineCoverage.PARTIALLY_COVERED);
			}
		}
		return info;
	}

}
