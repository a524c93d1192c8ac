package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** {@link ExternalAnalysisResult} for line coverage. */
public class ExternalAnalysisResultLineCoverage extends ExternalAnalysisResult<LineCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final LineCoverageInfo data;

	/** Constructor. */
	public ExternalAnalysisResultLineCoverage(LineCoverageInfo data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public LineCoverageInfo getData() {
		return data;
	}
}
