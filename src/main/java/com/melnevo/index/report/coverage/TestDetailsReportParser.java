package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * Simple parser for {@link TestDetails}. Expects to receive a JSON list of test
 * details.
 */
public class TestDetailsReportParser extends ReportParserBase {

	/**
	 * Dummy class just returning the result of
	 * {@link JsonUtils#deserializeFromJson(String, Class)} as iterable.
	 */
	private static class TestDetailsList extends ArrayList<TestDetails> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Helper to build up the test details list.
	 * <p>
	 * The following fields have lifecycle "per report".
	 */
	private TestDetailsList list;

	/** {@inheritDoc} */
	@Override
	protected void resetState() {
		// nothing to reset
	}

	/** {@inheritDoc} */
	@Override
	public final void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// Replaces the list from the previous report. convertToImportInfos relies on this
			// having succeeded, since the field is null before the first report.
			list = JsonUtils.deserializeFromJson(report, TestDetailsList.class);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();

		for (TestDetails testCase : list) {

			// The ID is replaced in place by its Melnevo path only when it resolves. Otherwise
			// it is kept as given.
			resolvePath(testCase.internalId).ifPresent(resolvedPath -> testCase.internalId = resolvedPath);
			importInfos.add(new ExternalAnalysisImportInfoTestDetails(testCase));
		}
		return new ExternalAnalysisImportInfos(importInfos);
	}
}
