package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the XML reports of BullseyeCoverage: the files are <code>src</code> elements nested in
 * <code>folder</code> elements, and each <code>probe</code> gives the coverage of a function or decision at a line:
 * event <code>full</code> is covered, <code>none</code> not covered, and <code>true</code> or <code>false</code> (only
 * one outcome of a decision) partially covered. The probed lines are then extended to the statements of the file.
 */
public class BullseyeReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new DefaultHandler() {

				/** The folders enclosing the current element. */
				private final Deque<String> folders = new ArrayDeque<>();

				/** The coverage of the current source file. */
				private LineCoverageInfo coverage;

				/** The coverage of the probed lines of the current source file. */
				private final Map<Integer, ELineCoverage> probedLines = new HashMap<>();

				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (qName.equals("folder")) {
						folders.addLast(attributes.getValue("name"));
					} else if (qName.equals("src")) {
						String path = String.join("/", folders);
						path = path.isEmpty() ? attributes.getValue("name") : path + "/" + attributes.getValue("name");
						coverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(path);
					} else if (qName.equals("probe") && coverage != null) {
						addProbe(probedLines, Integer.parseInt(attributes.getValue("line")), attributes.getValue("event"));
					}
				}

				/** {@inheritDoc} */
				@Override
				public void endElement(String uri, String localName, String qName) {
					if (qName.equals("folder")) {
						folders.removeLast();
					} else if (qName.equals("src")) {
						probedLines.forEach(coverage::addLineCoverage);
						probedLines.clear();
						coverage = null;
					}
				}
			});
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new ReportParserException("Error parsing Bullseye report: " + e.getMessage(), e);
		}
	}

	/** Adds the coverage of a probe; a line whose probes differ is partially covered. */
	private static void addProbe(Map<Integer, ELineCoverage> probedLines, int line, String event) {
		ELineCoverage probeCoverage;
		switch (event) {
		case "full":
			probeCoverage = ELineCoverage.FULLY_COVERED;
			break;
		case "true":
		case "false":
			probeCoverage = ELineCoverage.PARTIALLY_COVERED;
			break;
		default:
			probeCoverage = ELineCoverage.NOT_COVERED;
			break;
		}
		probedLines.merge(line, probeCoverage, (old, added) -> old == added ? old : ELineCoverage.PARTIALLY_COVERED);
	}

	/** {@inheritDoc} */
	@Override
	protected void adjustCoverageToEntities(TokenElementInfo tokenElement, LineCoverageInfo coverage) {
		TestCoverageUtils.adjustCoverageToStatements(coverage, tokenElement.getShallowEntities());
	}
}
