/*
 * Holds the line coverage for one element under its uniform path and can remap it to the element's
 * current content. adjustCoverage swaps the held info for the result of TestCoverageUtils, so
 * getData returns adjusted coverage only after that call has run.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A class for import of externally gathered line coverage info
 */
public class ExternalAnalysisImportInfoLineCoverage extends ExternalAnalysisImportInfo<LineCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** The actual data */
	private LineCoverageInfo lineCoverage;

	/** Constructor */
	public ExternalAnalysisImportInfoLineCoverage(String uniformPath, LineCoverageInfo lineCoverage) {
		super(uniformPath);
		this.lineCoverage = lineCoverage;
	}

	/** Adjusts the coverage information */
	public void adjustCoverage(LocationAdjuster adjuster, ILogger logger) {
		// The field is reassigned here rather than changed in place, which is why it is not final.
		// Whatever TestCoverageUtils returns becomes the data, and the logger is only passed
		// through.
		this.lineCoverage = TestCoverageUtils.adjustCoverageInfo(lineCoverage, adjuster, logger);
	}

	/** {@inheritDoc} */
	@Override
	public LineCoverageInfo getData() {
		return lineCoverage;
	}
}
