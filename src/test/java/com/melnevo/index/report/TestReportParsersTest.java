/*
 * Runs small sample reports of test results, test lists and issue CSVs through
 * FindingReportParsersTest.parse and checks the import infos that come back. For test results,
 * parseTestExecutions flattens each info into one "path|result|duration|failure message" string,
 * so a whole report can be compared with one list equality; testPath builds the expected paths.
 * The tests share no state.
 */
package com.melnevo.index.report;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ExternalTestExecutionConstants;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.TestDetails;

/**
 * Parses a small sample of each test result format (JUnit, xUnit.net, MSTest), of the test list and of the issue CSV
 * through the parsers of {@link ReportParserFactory}.
 */
public class TestReportParsersTest {

	/** Returns the uniform path of the test execution of the test (below the parsers' default prefix "tests"). */
	private static String testPath(String testId) {
		// The expected path is the test executions' prefix, then "tests/", then the
		// slash-separated test id, so the assertions compare against paths such as
		// "com/a/CalcTest/adds" under that prefix.
		return UniformPathUtils.cleanPath(ExternalTestExecutionConstants.TEST_EXECUTIONS_PATH_PREFIX + "tests/" + testId);
	}

	/** Returns the test executions of the report as "path|result|duration|failure message". */
	private static List<String> parseTestExecutions(EReportFormat format, String report) throws Exception {
		List<String> executions = new ArrayList<>();
		// Each info is cast to a test execution info, so a parser that yields any other kind of
		// info fails the test with a ClassCastException.
		for (ExternalAnalysisImportInfo<?> info : FindingReportParsersTest.parse(format, report).getInfos()) {
			TestExecution execution = ((ExternalAnalysisImportInfoTestExecution) info).getData();
			// The duration prints as a double ("100.0"), and an absent failure message prints as
			// an empty string, which is why a passed test's entry ends with "|".
			executions.add(info.getUniformPath() + "|" + execution.getResult() + "|" + execution.getDurationMillis()
					+ "|" + execution.getFailureMessage().orElse(""));
		}
		return executions;
	}

	/** Each test case of the three result formats becomes a test execution below the test executions' prefix. */
	@Test
	public void testTestResultReports() throws Exception {
		// JUnit: time="0.1" seconds gives 100.0 ms and no time attribute gives 0.0. The dotted
		// classname "com.a.CalcTest" becomes path segments, and a skipped element gives SKIPPED
		// with the message "skipped".
		assertEquals(Arrays.asList(testPath("com/a/CalcTest/adds") + "|PASSED|100.0|",
				testPath("com/a/CalcTest/divides") + "|FAILURE|0.0|expected 2",
				testPath("com/a/CalcTest/later") + "|SKIPPED|0.0|skipped"),
				parseTestExecutions(EReportFormat.JUNIT, "<testsuite name=\"com.a.CalcTest\"><testcase name=\"adds\" time=\"0.1\" "
						+ "classname=\"com.a.CalcTest\"/><testcase name=\"divides\" classname="
						+ "\"com.a.CalcTest\"><failure message=\"expected 2\"/></testcase><testcase name=\"later\" "
						+ "classname=\"com.a.CalcTest\"><skipped/></testcase></testsuite>"));
		// xUnit.net: type "Calc.Tests" plus the method gives Calc/Tests/Adds. time="0.25" gives
		// 250.0 ms, time="1" gives 1000.0 ms, and result Fail gives FAILURE with the nested
		// message text.
		assertEquals(Arrays.asList(testPath("Calc/Tests/Adds") + "|PASSED|250.0|",
				testPath("Calc/Tests/Fails") + "|FAILURE|1000.0|Assert.Equal() Failure"),
				parseTestExecutions(EReportFormat.XUNIT, "<assemblies><assembly><collection><test name=\"Adds\" "
						+ "type=\"Calc.Tests\" method=\"Adds\" time=\"0.25\" result=\"Pass\"/><test name=\"Fails\" "
						+ "type=\"Calc.Tests\" method=\"Fails\" time=\"1\" result=\"Fail\"><failure><message>"
						+ "Assert.Equal() Failure</message></failure></test></collection></assembly></assemblies>"));
		// MSTest: results join their definitions through testId and id. The className "Calc.Tests,
		// Calc" keeps only the part before the comma, and duration 00:01:01.5 gives 60 s + 1.5 s =
		// 61500 ms.
		assertEquals(Arrays.asList(testPath("Calc/Tests/Adds") + "|PASSED|15.0|",
				testPath("Calc/Tests/Fails") + "|FAILURE|61500.0|expected 2"),
				parseTestExecutions(EReportFormat.MS_TEST, "<TestRun><Results><UnitTestResult testId=\"t1\" "
						+ "testName=\"Adds\" outcome=\"Passed\" duration=\"00:00:00.015\"/><UnitTestResult testId=\"t2\" "
						+ "testName=\"Fails\" outcome=\"Failed\" duration=\"00:01:01.5\"><Output><ErrorInfo><Message>"
						+ "expected 2</Message></ErrorInfo></Output></UnitTestResult></Results><TestDefinitions>"
						+ "<UnitTest id=\"t1\"><TestMethod className=\"Calc.Tests, Calc\" name=\"Adds\"/></UnitTest>"
						+ "<UnitTest id=\"t2\"><TestMethod className=\"Calc.Tests, Calc\" name=\"Fails\"/></UnitTest>"
						+ "</TestDefinitions></TestRun>"));
	}

	/** The test list names tests by their external id; a test path of the project replaces the internal id. */
	@Test
	public void testTestList() throws Exception {
		List<ExternalAnalysisImportInfo<?>> infos = FindingReportParsersTest.parse(EReportFormat.TEST_LIST,
				"[{\"externalId\": \"CalcTest#adds\", \"internalId\": \"util/a.py\"},"
						+ " {\"externalId\": \"Other\", \"internalId\": \"unknown/Other\"}]").getInfos();
		assertEquals(2, infos.size());
		TestDetails first = ((ExternalAnalysisImportInfoTestDetails) infos.get(0)).getData();
		assertEquals("CalcTest#adds", first.externalId);
		// The first internal id comes back with a "src/" prefix, while the second entry's internal
		// id stays as given.
		assertEquals("src/util/a.py", first.internalId);
		assertEquals("unknown/Other", ((ExternalAnalysisImportInfoTestDetails) infos.get(1)).getData().internalId);
	}

	/** Issues of the CSV become one import info; a header in another order is refused. */
	@Test
	public void testIssueCsv() throws Exception {
		String header = "id,subject,assignee,author,description,created,updated,status,closed,url,priority\n";
		// The header carries an extra trailing priority column, and the parser still accepts it.
		List<ExternalAnalysisImportInfo<?>> infos = FindingReportParsersTest.parse(EReportFormat.ISSUE_CSV, header
				+ "PRJ-1,Crash on start,ann,bob,NPE,1500000000000,,open,false,http://issues/1,high\n"
				+ "PRJ-2,Typo,ann,bob,,1500000000001,1500000000002,done,true,http://issues/2,low\n").getInfos();
		assertEquals(1, infos.size());
		ExternalAnalysisImportInfoIssues issues = (ExternalAnalysisImportInfoIssues) infos.get(0);
		// All rows of one CSV go into a single info under the fixed path "-csv-issues-".
		assertEquals("-csv-issues-", issues.getUniformPath());
		assertEquals(2, issues.getData().size());
		assertEquals("Crash on start", issues.getData().get(0).getSubject());
		assertEquals(1500000000000L, issues.getData().get(0).getCreated());
		assertEquals(true, issues.getData().get(1).isClosed());
		try {
			// This header puts subject before id. The AssertionError below is not a
			// ReportParserException, so it escapes the catch and fails the test if the header is
			// accepted.
			FindingReportParsersTest.parse(EReportFormat.ISSUE_CSV, "subject,id\nx,1\n");
			throw new AssertionError("wrong header accepted");
		} catch (ReportParserException e) {
			// expected
		}
	}
}
