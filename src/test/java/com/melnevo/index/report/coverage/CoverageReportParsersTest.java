package com.melnevo.index.report.coverage;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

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

	/** Cobertura: hits per line, a line with half of its conditions covered is partial; method lines repeat. */
	@Test
	public void testCobertura() throws Exception {
		assertCoverage(parse(new CoberturaReportParser(), "<coverage><packages><package><classes><class name=\"e\" "
				+ "filename=\"src/e.py\"><methods><method><lines><line number=\"3\" hits=\"5\"/></lines></method>"
				+ "</methods><lines><line number=\"1\" hits=\"1\"/><line number=\"2\" hits=\"1\" branch=\"true\" "
				+ "condition-coverage=\"50% (1/2)\"/><line number=\"3\" hits=\"0\"/></lines></class></classes>"
				+ "</package></packages></coverage>", "src/e.py"), ELineCoverage.FULLY_COVERED,
				ELineCoverage.PARTIALLY_COVERED, ELineCoverage.NOT_COVERED);
	}

	/** JaCoCo: instruction and branch counters of the lines of a package's source file. */
	@Test
	public void testJaCoCo() throws Exception {
		assertCoverage(parse(new JaCoCoReportParser(), "<report name=\"r\"><package name=\"com/a\"><sourcefile "
				+ "name=\"F.java\"><line nr=\"1\" mi=\"0\" ci=\"3\" mb=\"0\" cb=\"0\"/><line nr=\"2\" mi=\"0\" "
				+ "ci=\"2\" mb=\"1\" cb=\"1\"/><line nr=\"3\" mi=\"2\" ci=\"0\" mb=\"0\" cb=\"0\"/></sourcefile>"
				+ "</package></report>", "com.a.F"), ELineCoverage.FULLY_COVERED, ELineCoverage.PARTIALLY_COVERED,
				ELineCoverage.NOT_COVERED);
	}

	/** Simple coverage: a path followed by its covered lines; a line number before any path is refused. */
	@Test
	public void testSimpleCoverage() throws Exception {
		LineCoverageInfo coverage = parse(new SimpleCoverageReportParser(), "src/f.c\n1\n3\n\nsrc/g.c\n2\n", "src/f.c");
		assertEquals("[1, 3]", coverage.getFullyCoveredLines().toString());
		try {
			parse(new SimpleCoverageReportParser(), "7\nsrc/f.c\n", "src/f.c");
			throw new AssertionError("line number without path accepted");
		} catch (ReportParserException e) {
			// expected
		}
	}

	/** CTC++: a decision taken both ways is covered, one way partial; statement probes with no count are not. */
	@Test
	public void testCtc() throws Exception {
		assertCoverage(parse(new CtcReportParser(), "<ctc_xml_report><file name=\"src/h.c\"><function name=\"f\">"
				+ "<probe line=\"1\" true_count=\"2\"/><probe line=\"2\" true_count=\"3\" false_count=\"0\"/>"
				+ "<probe line=\"3\" true_count=\"0\"/></function></file></ctc_xml_report>", "src/h.c"),
				ELineCoverage.FULLY_COVERED, ELineCoverage.PARTIALLY_COVERED, ELineCoverage.NOT_COVERED);
	}

	/** Istanbul JSON: the lines of executed statements are covered. */
	@Test
	public void testIstanbul() throws Exception {
		LineCoverageInfo coverage = parse(new IstanbulJsonReportParser(), "{\"/p/src/i.js\": {\"path\": \"src/i.js\", "
				+ "\"statementMap\": {\"0\": {\"start\": {\"line\": 1, \"column\": 0}, \"end\": {\"line\": 2, "
				+ "\"column\": 1}}, \"1\": {\"start\": {\"line\": 4, \"column\": 0}, \"end\": {\"line\": 4, "
				+ "\"column\": 9}}}, \"s\": {\"0\": 3, \"1\": 0}}}", "src/i.js");
		assertEquals("[1, 2]", coverage.getFullyCoveredLines().toString());
	}

	/** Test-wise coverage: the covered line ranges of each file, per test. */
	@Test
	public void testTestwiseCoverage() throws Exception {
		CoverageInfoRetriever retriever = new CoverageInfoRetriever();
		new TestwiseCoverageReportParser().parseCoverageReport("<report><test externalId=\"CalcTest#adds\">"
				+ "<path name=\"src/calc\"><file name=\"Calc.java\"><lines nr=\"3,5-7\"/></file></path></test>"
				+ "</report>", retriever);
		Map<String, ? extends Collection<?>> coverage = retriever.getAllTestwiseCoverage().get("CalcTest#adds")
				.getCoverage();
		assertEquals("[src/calc/Calc.java]", coverage.keySet().toString());
		assertEquals("[[3-3], [5-7]]", new TreeSet<>(
				coverage.get("src/calc/Calc.java").stream().map(Object::toString).collect(Collectors.toList()))
				.toString());
	}
}
