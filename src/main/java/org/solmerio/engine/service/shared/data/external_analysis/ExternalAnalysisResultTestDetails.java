package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.TestDetails;

/** {@link ExternalAnalysisResult} for test details. */
public class ExternalAnalysisResultTestDetails extends ExternalAnalysisResult<TestDetails> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final TestDetails data;

	/** Constructor. */
	public ExternalAnalysisResultTestDetails(TestDetails data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public TestDetails getData() {
		return data;
	}
}
