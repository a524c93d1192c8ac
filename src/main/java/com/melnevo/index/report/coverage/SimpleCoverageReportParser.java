package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.regex.Pattern;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A very simple report format not requiring XML, JSON or similar. Every line
 * has one of two formats:
 * <ul>
 * <li>path/to/filename.java</li>
 * <li>a line number for the immediately preceding file, which implies that the
 * code coverage of these line numbers is 100%</li>
 * </ul>
 */
public class SimpleCoverageReportParser extends CoverageReportParserBase {

	/** Used to detect numbers in lines */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^[0-9]+$");

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		// Stays null until the first file path line, so a number before any path fails the report.
		LineCoverageInfo lineCoverageInfo = null;
		for (int i = 0; i < StringUtils.splitLines(report).length; i++) {
			String line = StringUtils.splitLines(report)[i].trim();
			if (StringUtils.isEmpty(line)) {
				continue;
			}

			// Only digit-only lines count as line numbers. Lines like "-3" or "12a" are taken as
			// file paths.
			if (NUMBER_PATTERN.matcher(line).matches()) {
				if (lineCoverageInfo == null) {
					// (i + 1) makes the reported position 1-based, and blank lines are counted
					// too.
					throw new ReportParserException(
							"Found line number without preceding file path in line " + (i + 1) + ": " + line);
				}

				// A digit string beyond the int range makes parseInt throw NumberFormatException,
				// not ReportParserException.
				lineCoverageInfo.addLineCoverage(Integer.parseInt(line), ELineCoverage.FULLY_COVERED);
			} else {
				// Because of getOrCreate, a path listed again adds to the same coverage info.
				lineCoverageInfo = coverageInfoRetriever.getOrCreateLineCoverageInfo(line);
			}
		}
	}
}
