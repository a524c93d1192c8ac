package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * A class for import of externally gathered test execution results.
 */
public class ExternalAnalysisImportInfoTestExecution extends ExternalAnalysisImportInfo<TestExecution> {

	/** Serialization version */
	private static final long serialVersionUID = 1L;

	/** Wraps the data */
	private final TestExecution testExecution;

	/** Constructor */
	public ExternalAnalysisImportInfoTestExecution(String uniformPath, TestExecution testExecution) {
		super(uniformPath);
		// Stored by reference. The uniform path comes from the caller and is not derived from the
		// test execution.
		this.testExecution = testExecution;
	}

	/** {@inheritDoc} */
	@Override
	public TestExecution getData() {
		return testExecution;
	}

}
