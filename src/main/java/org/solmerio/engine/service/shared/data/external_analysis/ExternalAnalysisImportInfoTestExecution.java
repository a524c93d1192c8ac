/*
 * Wraps one TestExecution under the uniform path given by the caller and turns it, unchanged, into
 * an ExternalAnalysisResultTestExecution. Unlike the test-details info, the path is not derived
 * from the wrapped object.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * {@link ExternalAnalysisImportInfo} class for {@link TestExecution}s.
 */
public class ExternalAnalysisImportInfoTestExecution
		extends ExternalAnalysisImportInfo<TestExecution> {

	private static final long serialVersionUID = 1L;

	private final TestExecution testExecution;

	public ExternalAnalysisImportInfoTestExecution(String uniformPath,
			TestExecution testExecution) {
		super(uniformPath);
		// Stored by reference, so getData returns this same object.
		this.testExecution = testExecution;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		return new ExternalAnalysisResultTestExecution(testExecution);
	}

}
