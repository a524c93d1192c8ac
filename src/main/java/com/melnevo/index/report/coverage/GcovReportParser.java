package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.cpp.coverage.GcovReportHandler;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;

/**
 * Parser for Gcov reports
 */
public class GcovReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			// Handler failures arrive as SolmeRioException and are rethrown wrapped, so callers see
			// only ReportParserException.
			new GcovReportHandler(coverageInfoRetriever).handleReport(report);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}
}
