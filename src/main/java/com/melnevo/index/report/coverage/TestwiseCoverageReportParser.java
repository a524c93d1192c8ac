/*
 * Reads a testwise coverage XML report with a SAX handler that records into the retriever supplied
 * by the base class.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.java.coverage.TestwiseCoverageReportHandler;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Parser for testwise coverage reports. */
public class TestwiseCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new TestwiseCoverageReportHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			// Both SAX and I/O failures are rethrown as the cause of a ReportParserException with
			// no message added.
			throw new ReportParserException(e);
		}
	}
}
