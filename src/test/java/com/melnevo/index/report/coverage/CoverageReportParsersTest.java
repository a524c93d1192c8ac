package com.melnevo.index.report.coverage;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.report.parser.ReportParserException;

import org.junit.Test;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Parses a small sample of each line coverage report format. */
public class CoverageReportParsersTest {

	/** Parses the report and returns the line coverage of the given path in it. */
	private static LineCoverageInfo parse(CoverageReportParserBase parser, String report, String path)
			throws ReportParserException {
		CoverageInfoRetriever retriever = new CoverageInfoRetriever();
		parser.parseCoverageReport(report, retriever);
		return retriever.getAllLineCoverage().get(path);
	}

	/** Asserts the coverage of lines 1 to 3. */
	private static void assertCoverage(LineCoverageInfo coverage, ELineCoverage... expected) {
		for (int line = 1; line <= expected.length; line++) {
			assertEquals("line " + line, expected[line - 1], coverage.getLineCoverage(line));
		}
	}

	/** LCOV: hits give covered lines, an untaken branch makes a covered line partial; data outside a record fails. */
	@Test
	public void testLcov() throws Exception {
		assertCoverage(parse(new LcovReportParser(),
				"SF:src/a.js\nDA:1,3\nDA:2,1\nDA:3,0\nBRDA:2,0,0,1\nBRDA:2,0,1,0\nend_of_record\n", "src/a.js"),
				ELineCoverage.FULLY_COVERED, ELineCoverage.PARTIALLY_COVERED, ELineCoverage.NOT_COVERED);
	}

	/** LCOV entries outside a record are refused. */
	@Test(expected = ReportParserException.class)
	public void testLcovDataOutsideRecord() throws Exception {
		parse(new LcovReportParser(), "DA:1,1\n", "a");
	}

	/** dotCover: a line with a covered and an uncovered statement is partially covered. */
	@Test
	public void testDotCover() throws Exception {
		assertCoverage(parse(new DotCoverReportParser(),
				"<Root><File Index=\"1\" Name=\"src\\A.cs\"/><Statement FileIndex=\"1\" Line=\"1\" EndLine=\"2\" "
						+ "Covered=\"True\"/><Statement FileIndex=\"1\" Line=\"2\" EndLine=\"3\" Covered=\"False\"/></Root>",
				"src/A.cs"), ELineCoverage.FULLY_COVERED, ELineCoverage.PARTIALLY_COVERED, ELineCoverage.NOT_COVERED);
	}

	/** Visual Studio XML: ranges of a module's source file with yes, partial and no. */
	@Test
	public void testVsCoverage() throws Exception {
		assertCoverage(parse(new VsCoverageReportParser(), "<results><modules><module><functions><function>"
				+ "<ranges><range source_id=\"0\" start_line=\"1\" end_line=\"1\" covered=\"yes\"/>"
				+ "<range source_id=\"0\" start_line=\"2\" end_line=\"2\" covered=\"partial\"/>"
				+ "<range source_id=\"0\" start_line=\"3\" end_line=\"3\" covered=\"no\"/></ranges></function></functions>"
				+ "<source_files><source_file id=\"0\" path=\"src\\B.cs\"/></source_files></module></modules></results>",
				"src/B.cs"), ELineCoverage.FULLY_COVERED, ELineCoverage.PARTIALLY_COVERED, ELineCoverage.NOT_COVERED);
	}

	/** Microsoft coverage XML: line ranges with the coverage codes 0, 1 and 2. */
	@Test
	public void testMsCoverage() throws Exception {
		StringBuilder report = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-16\"?><CoverageDSPriv>");
		for (int line = 1; line <= 3; line++) {
			report.append("<Lines><LnStart>" + line + "</LnStart><LnEnd>" + line + "</LnEnd><Coverage>" + (line - 1)
					+ "</Coverage><SourceFileID>7</SourceFileID></Lines>");
		}
		report.append("<SourceFileNames><SourceFileID>7</SourceFileID><SourceFileName>src\\C.cs</SourceFileName>"
				+ "</SourceFileNames></CoverageDSPriv>");
		assertCoverage(parse(new MsCoverageReportParser(), report.toString(), "src/C.cs"),
				ELineCoverage.FULLY_COVERED, ELineCoverage.PARTIALLY_COVERED, ELineCoverage.NOT_COVERED);
	}

	/** Bullseye: probes of folders' source files; a line whose probes differ is partially covered. */
	@Test
	public void testBullseye() throws Exception {
		assertCoverage(parse(new BullseyeReportParser(), "<BullseyeCoverage><folder name=\"src\"><src name=\"d.c\">"
				+ "<fn><probe line=\"1\" event=\"full\"/><probe line=\"2\" event=\"full\"/>"
				+ "<probe line=\"2\" event=\"none\"/><probe line=\"3\" event=\"none\"/></fn></src></folder>"
				+ "</BullseyeCoverage>", "src/d.c"), ELineCoverage.FULLY_COVERED, ELineCoverage.PARTIALLY_COVERED,
				ELineCoverage.NOT_COVERED);
	}
}
