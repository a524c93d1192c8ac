package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for Cobertura XML reports (also written by coverage.py): each <code>class</code> element names its source
 * file, and each <code>line</code> element of the class holds the hits of a line and, for branches, the condition
 * coverage. The lines of the class's methods repeat those of the class and are skipped.
 */
public class CoberturaReportParser extends ClassNameMatchingCoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new CoberturaHandler(coverageInfoRetriever));
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error parsing Cobertura report: " + e.getMessage(), e);
		}
	}

	/** SAX handler collecting the line coverage of the classes. */
	private static class CoberturaHandler extends DefaultHandler {

		/** The retriever to store the coverage in. */
		private final CoverageInfoRetriever coverageInfoRetriever;

		/** The coverage of the current class, or null outside a class. */
		private LineCoverageInfo coverage;

		/** Whether the parser is inside the methods element of a class. */
		private boolean inMethods = false;

		/** Constructor. */
		private CoberturaHandler(CoverageInfoRetriever coverageInfoRetriever) {
			this.coverageInfoRetriever = coverageInfoRetriever;
		}

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "class":
				coverage = coverageInfoRetriever
						.getOrCreateLineCoverageInfo(attributes.getValue("filename").replace('\\', '/'));
				break;
			case "methods":
				inMethods = true;
				break;
			case "line":
				if (coverage != null && !inMethods) {
					addLine(attributes);
				}
				break;
			default:
				break;
			}
		}

		/** Adds the coverage of a line element. */
		private void addLine(Attributes attributes) {
			int line = Integer.parseInt(attributes.getValue("number"));
			if (Long.parseLong(attributes.getValue("hits")) == 0) {
				coverage.addLineCoverage(line, ELineCoverage.NOT_COVERED);
			} else if ("true".equals(attributes.getValue("branch")) && attributes.getValue("condition-coverage") != null
					&& !attributes.getValue("condition-coverage").startsWith("100%")) {
				coverage.addLineCoverage(line, ELineCoverage.PARTIALLY_COVERED);
			} else {
				coverage.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) {
			if (qName.equals("methods")) {
				inMethods = false;
			} else if (qName.equals("class")) {
				coverage = null;
			}
		}
	}
}
