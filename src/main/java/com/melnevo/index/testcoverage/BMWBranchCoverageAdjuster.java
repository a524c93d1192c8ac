package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Adjusts the coverable branches of C/C++ files whose coverable volume is filtered (see
 * {@link org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils#useCoverableVolumeFilterForCpp(String)}):
 * only the branches in lines that the line coverage counts as coverable are coverable.
 */
public class BMWBranchCoverageAdjuster {

	/** Returns the number of the branches that lie in coverable lines. */
	public static int calculateAdjustedCoverableBranchCount(List<CodeBranch> coverableBranches,
			LineCoverageInfo lineCoverage, ILogger logger) {
		List<Integer> coverableLines = lineCoverage.getAllCoverableLines();
		int count = 0;
		for (CodeBranch branch : coverableBranches) {
			if (coverableLines.contains(branch.getLine())) {
				count++;
			}
		}
		if (count < coverableBranches.size()) {
			logger.debug((coverableBranches.size() - count) + " branches are not in coverable lines");
		}
		return count;
	}
}
