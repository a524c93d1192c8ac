/*
 * Holds one TestExecution as an analysis result and hands the same object back from getData.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;

/**
 * {@link ExternalAnalysisResult} for {@link TestExecution}s.
 */
public class ExternalAnalysisResultTestExecution
		extends ExternalAnalysisResult<TestExecution> {

	private static final long serialVersionUID = 1L;

	private final TestExecution testExecution;

	public ExternalAnalysisResultTestExecution(TestExecution testExecution) {
		// No copy is made and null is not rejected, so getData returns exactly what was passed in.
		this.testExecution = testExecution;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

}
