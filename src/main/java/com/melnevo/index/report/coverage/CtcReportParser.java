/*
 * Reads a Ctc XML coverage report with a SAX handler that records coverage into the per-report
 * retriever supplied by the base class, and turns parse failures into ReportParserException.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.cpp.ctc.CtcReportHandler;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parser for Ctc coverage reports
 */
public class CtcReportParser extends CoverageReportParserBase {

	/** Arbitrary location passed to the handler for the uploaded ctc report. */
	private static final String UPLOADED_REPORT_LOCATION = "<uploaded report>";

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			// The handler gets a fixed location label because parseCoverageReport receives no
			// report path.
			XMLUtils.parseSAX(XMLUtils.toInputSource(report),
					new CtcReportHandler(coverageInfoRetriever, UPLOADED_REPORT_LOCATION, getLogger()));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}
}
