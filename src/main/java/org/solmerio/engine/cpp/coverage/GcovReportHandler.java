package org.solmerio.engine.cpp.coverage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Reads gcov text reports ("count:line:source" per line; "-" for lines without code, "#####" or
 * "=====" for lines never run; one or more files, each starting with "-:0:Source:path").
 */
public class GcovReportHandler {

	/** A line of a gcov report. */
	private static final Pattern LINE_PATTERN = Pattern.compile("^\\s*([^:]+?)\\s*:\\s*(\\d+)\\s*:(.*)$");

	/** The source file header in the text of line 0. */
	private static final String SOURCE_PREFIX = "Source:";

	/** The retriever to store the coverage in. */
	private final CoverageInfoRetriever coverageInfoRetriever;

	/** Constructor. */
	public GcovReportHandler(CoverageInfoRetriever coverageInfoRetriever) {
		this.coverageInfoRetriever = coverageInfoRetriever;
	}

	/** Reads the report. */
	public void handleReport(String report) throws SolmeRioException {
		LineCoverageInfo coverage = null;
		for (String line : report.split("\\r?\\n")) {
			Matcher matcher = LINE_PATTERN.matcher(line);
			if (!matcher.matches()) {
				continue;
			}
			String count = matcher.group(1);
			int lineNumber = Integer.parseInt(matcher.group(2));
			String text = matcher.group(3);
			if (lineNumber == 0) {
				if (text.startsWith(SOURCE_PREFIX)) {
					coverage = coverageInfoRetriever
							.getOrCreateLineCoverageInfo(text.substring(SOURCE_PREFIX.length()).trim());
				}
				continue;
			}
			if (coverage == null) {
				throw new SolmeRioException("gcov report names no source file before line " + lineNumber);
			}
			if (count.startsWith("#####") || count.startsWith("=====")) {
				coverage.addLineCoverage(lineNumber, ELineCoverage.NOT_COVERED);
			} else if (count.matches("\\d+\\*?")) {
				coverage.addLineCoverage(lineNumber, ELineCoverage.FULLY_COVERED);
			}
		}
	}
}
