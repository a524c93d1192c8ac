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
 * Parser for the XML coverage reports of Visual Studio (<code>results/modules/module</code>): each
 * <code>range</code> of a function gives the lines (<code>start_line</code> to <code>end_line</code>) of a source
 * file (<code>source_id</code>) with <code>covered</code> = yes, partial or no; the <code>source_file</code>
 * elements of the module map the ids to paths.
 */
public class VsCoverageReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new DefaultHandler() {

				/** The ranges of the current module (source id, start, end, coverage). */
				private final List<String[]> ranges = new ArrayList<>();

				/** The paths of the current module by source id. */
				private final Map<String, String> pathsById = new HashMap<>();

				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (qName.equals("range")) {
						ranges.add(new String[] { attributes.getValue("source_id"), attributes.getValue("start_line"),
								attributes.getValue("end_line"), attributes.getValue("covered") });
					} else if (qName.equals("source_file")) {
						pathsById.put(attributes.getValue("id"), attributes.getValue("path"));
					}
				}

				/** {@inheritDoc} */
				@Override
				public void endElement(String uri, String localName, String qName) {
					if (!qName.equals("module")) {
						return;
					}
					for (String[] range : ranges) {
						String path = pathsById.get(range[0]);
						if (path == null) {
							continue;
						}
						ELineCoverage coverage = toLineCoverage(range[3]);
						for (int line = Integer.parseInt(range[1]); line <= Integer.parseInt(range[2]); line++) {
							coverageInfoRetriever.getOrCreateLineCoverageInfo(path.replace('\\', '/'))
									.addLineCoverage(line, coverage);
						}
					}
					ranges.clear();
					pathsById.clear();
				}
			});
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new ReportParserException("Error parsing Visual Studio coverage report: " + e.getMessage(), e);
		}
	}

	/** Converts the coverage value of a range. */
	private static ELineCoverage toLineCoverage(String covered) {
		if ("yes".equals(covered)) {
			return ELineCoverage.FULLY_COVERED;
		}
		if ("partial".equals(covered)) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}
}
