package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for LCOV tracefiles. A record starts with <code>SF:path</code>, holds <code>DA:line,hits</code> entries and
 * <code>BRDA:line,block,branch,taken</code> entries, and ends with <code>end_of_record</code>. A line with hits is
 * covered, partially if one of its branches was never taken.
 */
public class LcovReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		LineCoverageInfo coverage = null;
		Map<Integer, ELineCoverage> lineCoverages = new HashMap<>();
		Set<Integer> linesWithUntakenBranches = new HashSet<>();
		String[] lines = StringUtils.splitLines(report);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("SF:")) {
				coverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(line.substring(3).trim());
			} else if (line.equals("end_of_record")) {
				addLineCoverages(coverage, lineCoverages, linesWithUntakenBranches);
				coverage = null;
			} else if (line.startsWith("DA:") || line.startsWith("BRDA:")) {
				if (coverage == null) {
					throw new ReportParserException("Coverage data outside of a record in line " + (i + 1) + ": " + line);
				}
				parseEntry(lineCoverages, linesWithUntakenBranches, line, i + 1);
			}
		}
		addLineCoverages(coverage, lineCoverages, linesWithUntakenBranches);
	}

	/** Notes the coverage of a DA entry, or the line of a BRDA entry whose branch was never taken. */
	private static void parseEntry(Map<Integer, ELineCoverage> lineCoverages, Set<Integer> linesWithUntakenBranches,
			String line, int lineNumber) throws ReportParserException {
		String[] parts = line.substring(line.indexOf(':') + 1).split(",");
		try {
			int coveredLine = Integer.parseInt(parts[0].trim());
			if (line.startsWith("DA:")) {
				boolean hit = Long.parseLong(parts[1].trim()) > 0;
				lineCoverages.merge(coveredLine, hit ? ELineCoverage.FULLY_COVERED : ELineCoverage.NOT_COVERED,
						(old, added) -> old == ELineCoverage.FULLY_COVERED ? old : added);
			} else if (parts[3].trim().equals("-") || Long.parseLong(parts[3].trim()) == 0) {
				linesWithUntakenBranches.add(coveredLine);
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			throw new ReportParserException("Invalid LCOV entry in line " + lineNumber + ": " + line, e);
		}
	}

	/**
	 * Adds the noted coverage of the finished record, where covered lines with untaken branches are partially
	 * covered, and clears the notes.
	 */
	private static void addLineCoverages(LineCoverageInfo coverage, Map<Integer, ELineCoverage> lineCoverages,
			Set<Integer> linesWithUntakenBranches) {
		if (coverage != null) {
			for (Map.Entry<Integer, ELineCoverage> entry : lineCoverages.entrySet()) {
				ELineCoverage lineCoverage = entry.getValue();
				if (lineCoverage == ELineCoverage.FULLY_COVERED && linesWithUntakenBranches.contains(entry.getKey())) {
					lineCoverage = ELineCoverage.PARTIALLY_COVERED;
				}
				coverage.addLineCoverage(entry.getKey(), lineCoverage);
			}
		}
		lineCoverages.clear();
		linesWithUntakenBranches.clear();
	}
}
