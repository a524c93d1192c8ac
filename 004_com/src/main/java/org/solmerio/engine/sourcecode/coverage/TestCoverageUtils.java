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

/**
 * Utility methods for processing coverage information.
 */
public class TestCoverageUtils {

	/**
	 * Adjusts the line numbers in the given {@link LineCoverageInfo} according
	 * to a transformation from the pre- to the post-processor (similar to an
	 * {@link LocationAdjuster}), e.g. for the replacements in make preprocessor
	 * statements with line breaks (indicated by {@literal \\} at the end of the
	 * line). Note that as we have only single-line statements for coverage
	 * information, line start/end offsets are not needed here.
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, LocationAdjuster adjuster,
			ILogger logger) {
		// Null input yields null output.
		if (coverageInfo == null) {
			return null;
		}

		// Builds a new instance, so the given info is left unchanged; the timestamp and method
		// accuracy are carried over.
		LineCoverageInfo adjustedCoverageInfo = new LineCoverageInfo(coverageInfo.getTimestamp(),
				coverageInfo.isMethodAccurate());

		for (ELineCoverage lineCoverageType : ELineCoverage.values()) {
			List<Integer> relevantLines = lineCoverageType.getRelevantLines(coverageInfo);
			adjustLines(relevantLines, lineCoverageType, adjustedCoverageInfo, adjuster, logger);
		}
		return adjustedCoverageInfo;
	}

	/** Internal helper that performs the actual adjustment/copying of line coverage */
	private static void adjustLines(List<Integer> lines, ELineCoverage coverageType,
			LineCoverageInfo adjustedCoverageInfo, LocationAdjuster adjuster, ILogger logger) {
		for (int line : lines) {
			SimpleRegion adjustedLines = adjuster.adjustLine(line, logger);
			// A null region means the line has no counterpart after preprocessing, so its coverage
			// is dropped.
			if (adjustedLines == null) {
				continue;
			}
			// The region is inclusive, so one original line can spread to several lines; a region
			// of 10 to 12 marks lines 10, 11 and 12 with the same coverage type.
			for (int adjustedLine = adjustedLines.getStart(); adjustedLine <= adjustedLines
					.getEnd(); ++adjustedLine) {
				adjustedCoverageInfo.addLineCoverage(adjustedLine, coverageType);
			}
		}
	}

	/**
	 * Adjusts the line numbers in the given {@link ProbeCoverageInfo}
	 * according to a transformation from the pre- to the post-processor (similar
	 * to an {@link LocationAdjuster}), e.g. for the replacements in make
	 * preprocessor statements with line breaks (indicated by {@literal \\} at
	 * the end of the line).
	 * <p>
	 * Note that there is a one-to-one relationship between probe coverage and
	 * lines covered. Thus, if the adjuster does not contain the probe line, it
	 * is assumed to be suppressed by the preprocessor and thus not coverable.
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo probeCoverageInfo, LocationAdjuster adjuster,
			ILogger logger) {
		if (probeCoverageInfo == null) {
			return;
		}
		// Unlike adjustCoverageInfo, this changes the given info and its probe objects in place.
		UnmodifiableList<CoverageProbeBase> probes = probeCoverageInfo.getProbes();
		List<CoverageProbeBase> validProbes = new ArrayList<>();
		for (CoverageProbeBase probe : probes) {
			SimpleRegion adjustedRegion = adjuster.adjustLine(probe.getLine(), logger);
			if (adjustedRegion == null) {
				continue;
			}
			validProbes.add(probe);
			// A probe mapped to several lines is moved to the first of them; probes without a
			// region are left out of the new list.
			probe.setLine(adjustedRegion.getStart());
		}
		probeCoverageInfo.setProbes(validProbes);
	}

	/**
	 * Adjusts a {@link LineCoverageInfo} to the statements found by the shallow
	 * parser. This method will extend the coverage of the first line of
	 * multi-line statements in the given {@link LineCoverageInfo} to their
	 * remaining lines.
	 */
	public static void adjustCoverageToStatements(LineCoverageInfo coverage, List<ShallowEntity> entities) {
		for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			int startLine = shallowEntity.getStartLine();
			int endLine = shallowEntity.getEndLine();
			ELineCoverage lineCoverage = coverage.getLineCoverage(startLine);
			// Only leaf statements spanning several lines whose first line has coverage other than
			// NOT_COVERED are extended. For example, a statement on lines 5 to 7 with line 5
			// covered marks lines 6 and 7 the same way.
			if (shallowEntity.hasChildren() || startLine == endLine || lineCoverage == null
					|| lineCoverage == ELineCoverage.NOT_COVERED) {
				continue;
			}

			for (int i = startLine + 1; i <= endLine; i++) {
				coverage.addLineCoverage(i, lineCoverage);
			}
		}
	}

}
