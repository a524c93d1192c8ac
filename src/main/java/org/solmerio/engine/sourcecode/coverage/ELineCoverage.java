package org.solmerio.engine.sourcecode.coverage;

import java.util.List;

/**
 * The coverage of a line, from worst to best.
 */
public enum ELineCoverage {

	/** No code of the line was executed. */
	NOT_COVERED,

	/** Some code (e.g. some branches) of the line was executed. */
	PARTIALLY_COVERED,

	/** All code of the line was executed. */
	FULLY_COVERED;

	/** Returns the lines of the coverage info that have this coverage. */
	public List<Integer> getRelevantLines(LineCoverageInfo coverageInfo) {
		return coverageInfo.getLines(this);
	}
}
