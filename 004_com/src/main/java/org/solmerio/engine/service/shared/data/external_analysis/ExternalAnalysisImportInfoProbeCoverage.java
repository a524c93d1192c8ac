package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/**
 * A class for import of externally gathered probe coverage info.
 */
public class ExternalAnalysisImportInfoProbeCoverage extends ExternalAnalysisImportInfo<ProbeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** The actual data */
	private ProbeCoverageInfo coverageProbeInfo;

	/** Constructor */
	public ExternalAnalysisImportInfoProbeCoverage(String uniformPath, ProbeCoverageInfo coverageProbeInfo) {
		super(uniformPath);
		// Stored by reference, so changes the caller makes to the probe info afterwards show
		// through getData.
		this.coverageProbeInfo = coverageProbeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ProbeCoverageInfo getData() {
		return coverageProbeInfo;
	}

}
