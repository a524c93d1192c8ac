/*
 * Carries probe-based coverage for one uniform path and turns it into an
 * ExternalAnalysisResultProbeCoverage, either as stored or moved onto adjusted locations. The
 * adjusted path builds a copy with the ProbeCoverageInfo copy constructor.
 * TestCoverageUtils.adjustProbeBasedCoverage then works on that copy rather than on the stored
 * coverageProbeInfo.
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
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link ExternalAnalysisImportInfo} class for {@link ProbeCoverageInfo}s.
 */
public class ExternalAnalysisImportInfoProbeCoverage
		extends ExternalAnalysisImportInfo<ProbeCoverageInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The information about which regions are covered with which tests by which
	 * test in which file.
	 */
	private ProbeCoverageInfo coverageProbeInfo;

	/**
	 * Create a new instance.
	 * 
	 * @param uniformPath
	 *            the file/class the coverage is reported for.
	 */
	public ExternalAnalysisImportInfoProbeCoverage(String uniformPath,
			ProbeCoverageInfo coverageProbeInfo) {
		super(uniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
	}

	@Override
	public ProbeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultProbeCoverage createAnalysisResult() {
		// Wraps the stored coverage without any adjustment.
		return new ExternalAnalysisResultProbeCoverage(coverageProbeInfo);
	}

	@Override
	public ExternalAnalysisResultProbeCoverage createAdjustedAnalysisResult(
			LocationAdjuster locationAdjuster,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>, SolmeRioException> findingsAdjuster,
			Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster,
			ILogger logger) {
		// Copy first, because adjustProbeBasedCoverage is called for its effect on the object
		// passed in and its result is not used. Passing coverageProbeInfo directly would change
		// the data that getData and createAnalysisResult return.
		ProbeCoverageInfo probeCoverageCopy = new ProbeCoverageInfo(
				coverageProbeInfo);
		TestCoverageUtils.adjustProbeBasedCoverage(probeCoverageCopy,
				locationAdjuster, logger,
				"Adjust probe based coverage for file \"" + uniformPath + "\"");
		// Only the location adjuster and logger take part; the findings and dependency adjusters
		// are ignored.
		return new ExternalAnalysisResultProbeCoverage(probeCoverageCopy);
	}

}
