/*
 * Reads a dotCover detailed XML report in two stages. A SAX pass buffers each Statement's file
 * index, line range and covered flag, along with the File index-to-path table. The buffered
 * statements are then merged into per-path line coverage and handed to the retriever. Because
 * paths are resolved only after the whole document is read, File elements may come before or after
 * the statements that use them. SAX, I/O and number-format errors all surface as
 * ReportParserException.
 */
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
 * Parser for the detailed XML reports of dotCover: each <code>Statement</code> gives the lines (<code>Line</code> to
 * <code>EndLine</code>) of a file (<code>FileIndex</code>) and whether it was <code>Covered</code>; the
 * <code>File</code> elements map the indexes to paths. A line with covered and uncovered statements is partially
 * covered.
 */
public class DotCoverReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		List<String[]> statements = new ArrayList<>();
		Map<String, String> pathsByIndex = new HashMap<>();
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new DefaultHandler() {

				/** {@inheritDoc} */
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (qName.equals("Statement")) {
						statements.add(new String[] { attributes.getValue("FileIndex"), attributes.getValue("Line"),
								attributes.getValue("EndLine"), attributes.getValue("Covered") });
					} else if (qName.equals("File")) {
						pathsByIndex.put(attributes.getValue("Index"), attributes.getValue("Name"));
					}
				}
			});
			Map<String, Map<Integer, ELineCoverage>> coverageByPath = new HashMap<>();
			for (String[] statement : statements) {
				// Statements whose FileIndex has no File entry are skipped silently.
				String path = pathsByIndex.get(statement[0]);
				if (path == null) {
					continue;
				}
				// parseBoolean yields true only for "true", ignoring case, so a missing or other
				// Covered value counts as not covered.
				ELineCoverage statementCoverage = Boolean.parseBoolean(statement[3]) ? ELineCoverage.FULLY_COVERED
						: ELineCoverage.NOT_COVERED;
				// Normalizing backslashes makes "a\b.cs" and "a/b.cs" share one entry.
				Map<Integer, ELineCoverage> lineCoverages = coverageByPath
						.computeIfAbsent(path.replace('\\', '/'), key -> new HashMap<>());
				for (int line = Integer.parseInt(statement[1]); line <= Integer.parseInt(statement[2]); line++) {
					lineCoverages.merge(line, statementCoverage,
							(old, added) -> old == added ? old : ELineCoverage.PARTIALLY_COVERED);
				}
			}
			// Each line is added only after all statements are merged, so the retriever receives
			// one final value per line.
			coverageByPath.forEach((path, lineCoverages) -> lineCoverages.forEach(
					(line, coverage) -> coverageInfoRetriever.getOrCreateLineCoverageInfo(path).addLineCoverage(line,
							coverage)));
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new ReportParserException("Error parsing dotCover report: " + e.getMessage(), e);
		}
	}
}
