/*
 * Wraps one TestDetails object and turns it into an ExternalAnalysisResultTestDetails.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * {@link ExternalAnalysisImportInfo} class for {@link TestDetails}.
 */
public class ExternalAnalysisImportInfoTestDetails
		extends ExternalAnalysisImportInfo<TestDetails> {

	private static final long serialVersionUID = 1L;

	private final TestDetails testDetails;

	public ExternalAnalysisImportInfoTestDetails(TestDetails testDetails) {
		// No uniform path is passed in; one is built from the test's internalId. Two details with
		// the same internalId therefore get the same path, and a null testDetails fails right
		// here.
		super("-test-details-" + testDetails.internalId);
		this.testDetails = testDetails;
	}

	@Override
	public TestDetails getData() {
		return testDetails;
	}

	@Override
	public ExternalAnalysisResultTestDetails createAnalysisResult() {
		return new ExternalAnalysisResultTestDetails(testDetails);
	}

}
