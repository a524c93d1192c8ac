package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * Import info for test details.
 */
public class ExternalAnalysisImportInfoTestDetails extends ExternalAnalysisImportInfo<TestDetails> {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The test case. */
	private final TestDetails testCase;

	/** Constructor */
	public ExternalAnalysisImportInfoTestDetails(TestDetails testCase) {
		// use the internal id of the test case as path.
		super("-test-details-" + testCase.internalId);
		// The path was fixed from the internal id by the super call. For example, id 42 gives
		// "-test-details-42". A later change of the id does not update it.
		this.testCase = testCase;
	}

	/** {@inheritDoc} */
	@Override
	public TestDetails getData() {
		return testCase;
	}
}
