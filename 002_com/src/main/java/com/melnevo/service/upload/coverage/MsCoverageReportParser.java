/*
 * Parses a Microsoft Code Coverage XML report string with a SAX handler from MSCoverageAnalyzer,
 * which records line coverage through the given retriever, and then has that handler store the
 * collected coverage.
 */
package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.dotnet.coverage.MSCoverageAnalyzer;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** Parses coverage in Microsoft Code Coverage format. */
public class MsCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, LineCoverageInfoRetriever retriever) throws ReportParserException {
		MSCoverageAnalyzer.MSCoverageLineCoverageHandler msCoverageLineCoverageHandler = new MSCoverageAnalyzer.MSCoverageLineCoverageHandler(retriever, getLogger());
		try {
			// Strip the encoding declaration before parsing the report string.
			report = report.replaceFirst("encoding=\".*?\"", "");
			XMLUtils.parseSAX(report, msCoverageLineCoverageHandler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
		// Storing happens only after a successful parse, because a parse failure throws before
		// this line is reached.
		msCoverageLineCoverageHandler.storeCoverageInfo();
	}

}
