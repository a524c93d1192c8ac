/*
 * Reads a JaCoCo XML report with a SAX handler that fills the coverage retriever. It also
 * overrides the hook that fits a file's line coverage to its statements before that coverage is
 * imported. Both SAX and I/O failures become a ReportParserException.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.java.coverage.JaCoCoReportHandler;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parser for JaCoCo reports
 */
public class JaCoCoReportParser extends ClassNameMatchingCoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new JaCoCoReportHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			// Only the opening characters of the report, at most 50, go into the message, so a
			// wrongly formatted upload can be recognised without logging all of it.
			throw new ReportParserException(
					"Error parsing coverage report. Content starting with '" + StringUtils.getBeginning(report, 50) + "'",
					e);
		}
	}

	/**
	 * Adjusts coverage data such that it is more equivalent with how other
	 * languages are handled
	 */
	@Override
	protected void adjustCoverageToEntities(TokenElementInfo tokenElement, LineCoverageInfo coverage) {
		// The hook returns nothing, so the change to the collected line coverage is kept only by
		// changing the coverage object itself, using the file's shallow entities.
		TestCoverageUtils.adjustCoverageToStatements(coverage, tokenElement.getShallowEntities());
	}
}
