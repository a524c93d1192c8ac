package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/** {@link ExternalAnalysisResult} for coverage of ranges in several files. */
public class ExternalAnalysisResultMultiFileRangeCoverage extends ExternalAnalysisResult<MultiFileRangeCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final MultiFileRangeCoverageInfo data;

	/** Constructor. */
	public ExternalAnalysisResultMultiFileRangeCoverage(MultiFileRangeCoverageInfo data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public MultiFileRangeCoverageInfo getData() {
		return data;
	}
}
