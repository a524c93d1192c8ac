package org.solmerio.engine.sourcecode.coverage;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.SimpleRegion;

public class TestCoverageUtils {

	/** Returns the coverage info adjusted with the given adjuster */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo,
			LocationAdjuster adjuster, ILogger logger, String appendToErrorMessage) {

		// A null input gives a null result rather than an empty info.
		if (coverageInfo == null) {
			return null;
		}

		// The new info keeps the timestamp and method accuracy but starts with no lines.
		LineCoverageInfo adjustedCoverageInfo = new LineCoverageInfo(coverageInfo.getTimestamp(),
				coverageInfo.isMethodAccurate());

		for (ELineCoverage lineCoverageType : ELineCoverage.values()) {
			List<Integer> relevantLines = lineCoverageType.getRelevantLines(coverageInfo);
			adjustLines(relevantLines, lineCoverageType, adjustedCoverageInfo, adjuster, logger,
					appendToErrorMessage);
		}

		return adjustedCoverageInfo;
	}

	/** Returns the coverage info adjusted with the given adjuster */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, LocationAdjuster adjuster,
			ILogger logger) {
		return adjustCoverageInfo(coverageInfo, adjuster, logger, "");
	}

	/**
	 * Adjusts the given lines and adds the given coverage type for all
	 * adjusted lines to the adjusted coverage info.
	 */
	private static void adjustLines(List<Integer> lines, ELineCoverage coverageType,
			LineCoverageInfo adjustedCoverageInfo, LocationAdjuster adjuster, ILogger logger,
			String appendToErrorMessage) {
		for (int line : lines) {
			SimpleRegion adjustedLines = adjuster.adjustLine(line, logger, appendToErrorMessage);

			// A line the adjuster cannot map is dropped from the result.
			if (adjustedLines == null) {
				continue;
			}

			// One original line can map to a range. For example, region 10..12 marks lines 10, 11
			// and 12 with the same type.
			for (int adjustedLine = adjustedLines.getStart(); adjustedLine <= adjustedLines
					.getEnd(); ++adjustedLine) {
				adjustedCoverageInfo.addLineCoverage(adjustedLine, coverageType);
			}
		}
	}

	/**
	 * Adjusts the probes in the coverage info based on the given adjuster.
	 * Invalid probes are removed.
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo probeCoverageInfo,
			LocationAdjuster adjuster, ILogger logger, String appendToErrorMessage) {
		if (probeCoverageInfo == null) {
			return;
		}
		// Probes are mutated in place, and the list is replaced only after the loop.
		UnmodifiableList<CoverageProbeBase> probes = probeCoverageInfo.getProbes();

		List<CoverageProbeBase> validProbes = new ArrayList<>();

		for (CoverageProbeBase probe : probes) {
			SimpleRegion adjustedRegion = adjuster.adjustLine(probe.getLine(), logger,
					appendToErrorMessage);

			if (adjustedRegion != null) {
				validProbes.add(probe);
				// The probe moves to the first line of its adjusted region.
				probe.setLine(adjustedRegion.getStart());
			}
		}

		probeCoverageInfo.setProbes(validProbes);
	}

	/** Adjusts the probes in the coverage info based on the given adjuster. */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo probeCoverageInfo, LocationAdjuster adjuster,
			ILogger logger) {
		adjustProbeBasedCoverage(probeCoverageInfo, adjuster, logger, "");
	}

	/**
	 * Adjusts coverage at a statement level. For elements like if conditions and
	 * loops, the coverage is only kept in the header.
	 */
	public static void adjustCoverageToStatements(LineCoverageInfo coverage,
			List<ShallowEntity> entities) {
		for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils
				.listEntitiesOfType(entities, EShallowEntityType.STATEMENT)) {
			int startLine = shallowEntity.getStartLine();
			int endLine = shallowEntity.getEndLine();

			ELineCoverage lineCoverage = coverage.getLineCoverage(startLine);
			// This skips statements with children (such as if or loop headers, whose coverage
			// stays on the header), single-line statements, and statements whose start line is
			// unknown or not covered.
			if (shallowEntity.hasChildren() || startLine == endLine || lineCoverage == null
					|| lineCoverage == ELineCoverage.NOT_COVERED) {
				continue;
			}

			// If the statement does not contain children and is multiline, there
			// is a high probability of a multiline statement
			for (int i = startLine + 1; i <= endLine; i++) {
				// For example, a statement on lines 5 to 7 whose line 5 is covered also marks
				// lines 6 and 7.
				coverage.addLineCoverage(i, lineCoverage);
			}
		}
	}
}
