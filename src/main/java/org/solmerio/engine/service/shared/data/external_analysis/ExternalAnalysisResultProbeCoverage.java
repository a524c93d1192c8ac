package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** {@link ExternalAnalysisResult} for probe coverage. */
public class ExternalAnalysisResultProbeCoverage extends ExternalAnalysisResult<ProbeCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final ProbeCoverageInfo data;

	/** Constructor. */
	public ExternalAnalysisResultProbeCoverage(ProbeCoverageInfo data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public ProbeCoverageInfo getData() {
		return data;
	}
}
