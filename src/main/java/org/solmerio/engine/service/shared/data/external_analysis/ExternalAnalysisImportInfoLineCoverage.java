/*
 * Carries line coverage for one uniform path and offers two ways to move it onto adjusted
 * locations, both through TestCoverageUtils.adjustCoverageInfo. adjustCoverage replaces the stored
 * coverage, so later getData and createAnalysisResult calls see the adjusted lines.
 * createAdjustedAnalysisResult adjusts on the fly and leaves the stored coverage as it was.
 * Calling createAdjustedAnalysisResult after adjustCoverage hands already adjusted coverage to the
 * adjuster a second time.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link ExternalAnalysisImportInfo} class for {@link LineCoverageInfo}s.
 */
public class ExternalAnalysisImportInfoLineCoverage
		extends ExternalAnalysisImportInfo<LineCoverageInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Not final, because adjustCoverage swaps in the adjusted coverage.
	 */
	private LineCoverageInfo lineCoverage;

	/**
	 * @param uniformPath
	 *            uniform path of the file this coverage is for
	 */
	public ExternalAnalysisImportInfoLineCoverage(String uniformPath,
			LineCoverageInfo lineCoverage) {
		super(uniformPath);
		this.lineCoverage = lineCoverage;
	}

	/** Adjusts coverage information using a {@link LocationAdjuster}. */
	public void adjustCoverage(LocationAdjuster adjuster, ILogger logger) {
		// The quoted uniform path in the message tells the logger which file the adjustment
		// belongs to.
		lineCoverage = TestCoverageUtils.adjustCoverageInfo(lineCoverage,
				adjuster, logger,
				"Performing coverage line adjustment in file \"" + uniformPath
						+ "\"");
	}

	@Override
	public LineCoverageInfo getData() {
		return lineCoverage;
	}

	@Override
	public ExternalAnalysisResultLineCoverage createAnalysisResult() {
		return new ExternalAnalysisResultLineCoverage(lineCoverage);
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(
			LocationAdjuster locationAdjuster,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster,
			ILogger logger) {
		// Only the location adjuster and logger are used, and the findings and dependency
		// adjusters are ignored. The result gets the adjusted value, while lineCoverage keeps its
		// old value.
		return new ExternalAnalysisResultLineCoverage(TestCoverageUtils
				.adjustCoverageInfo(lineCoverage, locationAdjuster, logger,
						"Adjust line based coverage for file \""
								+ uniformPath + "\""));
	}
}
