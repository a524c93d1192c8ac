package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Derives the covered branches of a file from its line coverage: all branches of a fully covered decision line are
 * covered, one branch of a partially covered line, none of an uncovered line.
 */
public class LineCoverageToBranchCoverageConverter {

	/** The line coverage. */
	private final LineCoverageInfo lineCoverage;

	/** The coverable branches by line. */
	private final ListMap<Integer, CodeBranch> branchesByLine = new ListMap<>();

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public LineCoverageToBranchCoverageConverter(LineCoverageInfo lineCoverage, List<CodeBranch> coverableBranches,
			ILogger logger) {
		this.lineCoverage = lineCoverage;
		this.logger = logger;
		for (CodeBranch branch : coverableBranches) {
			branchesByLine.add(branch.getLine(), branch);
		}
	}

	/** Returns the number of covered branches. */
	public int calculateNumberOfCoveredBranches() {
		int coveredBranches = 0;
		for (int line : branchesByLine.getKeys()) {
			ELineCoverage coverage = lineCoverage.getLineCoverage(line);
			if (coverage == ELineCoverage.FULLY_COVERED) {
				coveredBranches += branchesByLine.getCollection(line).size();
			} else if (coverage == ELineCoverage.PARTIALLY_COVERED) {
				coveredBranches += 1;
			} else if (coverage == null) {
				logger.debug("No line coverage for the branches in line " + line);
			}
		}
		return coveredBranches;
	}
}
