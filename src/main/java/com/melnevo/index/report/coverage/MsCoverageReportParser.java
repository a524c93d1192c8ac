package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for Microsoft code coverage XML (<code>CoverageDSPriv</code>, as exported from binary .coverage files):
 * each <code>Lines</code> element gives a line range (<code>LnStart</code>, <code>LnEnd</code>) of a source file
 * (<code>SourceFileID</code>) with its <code>Coverage</code> (0 covered, 1 partially covered, 2 not covered); the
 * <code>SourceFileNames</code> elements map the ids to paths.
 */
public class MsCoverageReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		Map<String, String> fileNamesById = new HashMap<>();
		List<Map<String, String>> lines = new ArrayList<>();
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report.replaceFirst("encoding=\".*?\"", "")),
					new DefaultHandler() {

						/** The values of the current Lines or SourceFileNames element by child element. */
						private Map<String, String> values;

						/** The text of the current child element. */
						private StringBuilder text;

						/** {@inheritDoc} */
						@Override
						public void startElement(String uri, String localName, String qName, Attributes attributes) {
							if (qName.equals("Lines") || qName.equals("SourceFileNames")) {
								values = new HashMap<>();
							}
							text = new StringBuilder();
						}

						/** {@inheritDoc} */
						@Override
						public void characters(char[] characters, int start, int length) {
							text.append(characters, start, length);
						}

						/** {@inheritDoc} */
						@Override
						public void endElement(String uri, String localName, String qName) {
							if (qName.equals("Lines")) {
								lines.add(values);
								values = null;
							} else if (qName.equals("SourceFileNames")) {
								fileNamesById.put(values.get("SourceFileID"), values.get("SourceFileName"));
								values = null;
							} else if (values != null) {
								values.put(qName, text.toString().trim());
							}
						}
					});
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error parsing Microsoft coverage report: " + e.getMessage(), e);
		}
		for (Map<String, String> line : lines) {
			String fileName = fileNamesById.get(line.get("SourceFileID"));
			if (fileName == null) {
				continue;
			}
			ELineCoverage coverage = toLineCoverage(line.get("Coverage"));
			for (int number = Integer.parseInt(line.get("LnStart")); number <= Integer
					.parseInt(line.get("LnEnd")); number++) {
				coverageInfoRetriever.getOrCreateLineCoverageInfo(fileName.replace('\\', '/')).addLineCoverage(number,
						coverage);
			}
		}
	}

	/** Converts the coverage code of the report. */
	private static ELineCoverage toLineCoverage(String code) {
		switch (code) {
		case "0":
			return ELineCoverage.FULLY_COVERED;
		case "1":
			return ELineCoverage.PARTIALLY_COVERED;
		default:
			return ELineCoverage.NOT_COVERED;
		}
	}
}
