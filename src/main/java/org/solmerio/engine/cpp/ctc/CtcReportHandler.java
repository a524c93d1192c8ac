package org.solmerio.engine.cpp.ctc;

import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.logging.ILogger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for CTC++ XML coverage reports: each <code>file</code> element (attribute <code>name</code>) holds
 * <code>probe</code> elements (attributes <code>line</code>, <code>true_count</code> and, for decisions,
 * <code>false_count</code>). A line is fully covered if all its probes were executed (decisions in both
 * directions), partially covered if some were, and not covered otherwise.
 */
public class CtcReportHandler extends DefaultHandler {

	/** Element of a source file. */
	private static final String FILE_ELEMENT = "file";

	/** Element of a probe. */
	private static final String PROBE_ELEMENT = "probe";

	/** The retriever to store the coverage in. */
	private final CoverageInfoRetriever coverageInfoRetriever;

	/** The location of the report, for log messages. */
	private final String reportLocation;

	/** The logger. */
	private final ILogger logger;

	/** The name of the file being read, or <code>null</code> outside a file. */
	private String currentFile;

	/** The coverage of the lines of the current file, by line. */
	private final Map<Integer, ELineCoverage> currentLines = new TreeMap<>();

	/** Constructor. */
	public CtcReportHandler(CoverageInfoRetriever coverageInfoRetriever, String reportLocation, ILogger logger) {
		this.coverageInfoRetriever = coverageInfoRetriever;
		this.reportLocation = reportLocation;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (FILE_ELEMENT.equals(qName)) {
			currentFile = attributes.getValue("name");
			currentLines.clear();
		} else if (PROBE_ELEMENT.equals(qName) && currentFile != null) {
			handleProbe(attributes);
		}
	}

	/** Records the coverage of a probe for its line. */
	private void handleProbe(Attributes attributes) throws SAXException {
		String lineValue = attributes.getValue("line");
		if (lineValue == null) {
			throw new SAXException("Probe without line in file " + currentFile + " of CTC report " + reportLocation);
		}
		try {
			int line = Integer.parseInt(lineValue.trim());
			long trueCount = parseCount(attributes.getValue("true_count"));
			String falseCountValue = attributes.getValue("false_count");
			ELineCoverage coverage;
			if (falseCountValue == null) {
				coverage = trueCount > 0 ? ELineCoverage.FULLY_COVERED : ELineCoverage.NOT_COVERED;
			} else {
				long falseCount = parseCount(falseCountValue);
				if (trueCount > 0 && falseCount > 0) {
					coverage = ELineCoverage.FULLY_COVERED;
				} else if (trueCount > 0 || falseCount > 0) {
					coverage = ELineCoverage.PARTIALLY_COVERED;
				} else {
					coverage = ELineCoverage.NOT_COVERED;
				}
			}
			currentLines.merge(line, coverage, CtcReportHandler::combine);
		} catch (NumberFormatException e) {
			throw new SAXException("Invalid probe in file " + currentFile + " of CTC report " + reportLocation, e);
		}
	}

	/** Parses a probe count; a missing count is 0. */
	private static long parseCount(String count) {
		if (count == null) {
			return 0;
		}
		return Long.parseLong(count.trim());
	}

	/** Combines the coverage of two probes on the same line. */
	private static ELineCoverage combine(ELineCoverage first, ELineCoverage second) {
		if (first == second) {
			return first;
		}
		return ELineCoverage.PARTIALLY_COVERED;
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (!FILE_ELEMENT.equals(qName) || currentFile == null) {
			return;
		}
		if (currentLines.isEmpty()) {
			logger.debug("No probes for file " + currentFile + " in CTC report " + reportLocation);
		} else {
			LineCoverageInfo coverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(currentFile);
			currentLines.forEach(coverage::addLineCoverage);
		}
		currentFile = null;
	}
}
