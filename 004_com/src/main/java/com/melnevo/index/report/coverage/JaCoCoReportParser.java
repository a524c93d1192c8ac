/*
 * Parses JaCoCo XML coverage reports with a SAX handler that fills the retriever the base class
 * creates for each parse, then aligns each resolved file's line coverage to its statements during
 * conversion.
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

/** Supports parsing of JaCoCo report. */
public class JaCoCoReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new JaCoCoReportHandler(retriever));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(
					"Error parsing coverage report. Content starting with '"
							+ StringUtils.getBeginning(report, 50) + "'",
					e);
		}
	}

	@Override
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// Works in place on the coverage object before the base class wraps it into a line
		// coverage import info, so the import carries the statement-aligned lines.
		TestCoverageUtils.adjustCoverageToStatements(coverage, element.getShallowEntities());
	}
}
