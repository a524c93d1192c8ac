/*
 * Feeds small hand-written reports of each format through the parser ReportParserFactory creates
 * and checks the findings or issues it produces. parse sets the parser up with a path lookup over
 * the five PROJECT_FILES. A report path, whether absolute, Windows-style or a file URI, must
 * resolve to one of those files, or the test expects its finding to be gone. parseFindings
 * flattens findings into sorted "path:line|group|message" strings, so expectations are plain lists
 * independent of the parser's output order. The Model Advisor and Code Inspector tests build their
 * own strings, because those locations carry qualified names or the report needs a path of its
 * own.
 */
package com.melnevo.index.report;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.Test;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Parses a small sample of each finding report format through the parser that {@link ReportParserFactory} creates,
 * with the report's paths resolved against the files of a project.
 */
public class FindingReportParsersTest {

	/** The files of the project. */
	private static final List<String> PROJECT_FILES = Arrays.asList("src/main.c", "src/util/a.py", "Web/Page.cs",
			"models/ctrl.slx", "abap/src/zcl_calc.clas.abap");

	/**
	 * Parses the report with the parser of the format and returns its findings as "path:line|group|message",
	 * sorted.
	 */
	private static List<String> parseFindings(EReportFormat format, String report) throws Exception {
		List<String> findings = new ArrayList<>();
		// Every info is cast to the findings kind, so this helper suits only formats that yield
		// findings.
		for (Object info : parse(format, report).getInfos()) {
			for (DetachedFinding finding : ((ExternalAnalysisImportInfoFindings) info).getData()) {
				ElementLocation location = finding.getLocation();
				// Findings without a text region, which are file-level, show "-" as their line.
				String line = location instanceof TextRegionLocation
						? String.valueOf(((TextRegionLocation) location).getRawStartLine())
						: "-";
				findings.add(location.getUniformPath() + ":" + line + "|" + finding.getGroupName() + "|"
						+ finding.getMessage());
			}
		}
		// Sorting also fixes the order of mixed entries: "-" sorts before digits, so
		// "src/main.c:-|..." comes before "src/main.c:5|...".
		Collections.sort(findings);
		return findings;
	}

	/** Parses the report with the parser of the format and returns its import infos. */
	/* package */ static ExternalAnalysisImportInfos parse(EReportFormat format, String report) throws Exception {
		IReportParser parser = ReportParserFactory.createParser(format);
		// Only the project files are known, so paths resolve by matching against them, e.g.
		// "/build/src/main.c" to "src/main.c".
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		pathLookupIndex.addPaths(PROJECT_FILES);
		parser.init(new SimpleLogger(), pathLookupIndex, new TypeIndex(new InMemoryStore()));
		parser.parse(report);
		// The token element index is empty and the second argument is null; the tested formats
		// need neither to produce their infos.
		return parser.getInfos(new TokenElementIndex(new InMemoryStore()), null);
	}

	/** XML reports of C/C++ analyzers; findings for files outside the project are dropped. */
	@Test
	public void testCppAnalyzerReports() throws Exception {
		// Of two alarms, only the one whose path resolves into the project is expected;
		// "lib/other.c" matches no project file.
		assertEquals(Arrays.asList("src/main.c:7|ALARM_OVERFLOW|Overflow in a+b"),
				parseFindings(EReportFormat.ASTREE, "<results><alarms><alarm type=\"ALARM_OVERFLOW\">Overflow in a+b"
						+ "<location file=\"/build/src/main.c\" line=\"7\"/></alarm><alarm type=\"X\">elsewhere"
						+ "<location file=\"lib/other.c\" line=\"1\"/></alarm></alarms></results>"));
		assertEquals(Arrays.asList("src/main.c:12|nullPointer|Null pointer dereference: p"),
				parseFindings(EReportFormat.CPPCHECK, "<results version=\"2\"><errors><error id=\"nullPointer\" "
						+ "severity=\"error\" msg=\"Null pointer dereference: p\"><location file=\"src/main.c\" "
						+ "line=\"12\"/><location file=\"src/main.c\" line=\"10\"/></error></errors></results>"));
		// A Windows path resolves as well; the group is the code 534, and the type "Warning" is
		// not part of the finding.
		assertEquals(Arrays.asList("src/main.c:4|534|Ignoring return value"),
				parseFindings(EReportFormat.PCLINT, "<doc><message><file>C:\\work\\src\\main.c</file><line>4</line>"
						+ "<type>Warning</type><code>534</code><desc>Ignoring return value</desc></message></doc>"));
		// The diagnostic's file is the index 0 into the plist's files array, and check_name
		// becomes the group.
		assertEquals(Arrays.asList("src/main.c:9|core.DivideZero|Division by zero"),
				parseFindings(EReportFormat.CLANG, "<plist version=\"1.0\"><dict><key>files</key><array>"
						+ "<string>src/main.c</string></array><key>diagnostics</key><array><dict><key>path</key>"
						+ "<array/><key>description</key><string>Division by zero</string><key>check_name</key>"
						+ "<string>core.DivideZero</string><key>location</key><dict><key>line</key><integer>9"
						+ "</integer><key>col</key><integer>3</integer><key>file</key><integer>0</integer></dict>"
						+ "</dict></array></dict></plist>"));
	}

	/** FindBugs (region and file findings), Pylint's message template lines and the C# compiler's warnings. */
	@Test
	public void testFindbugsPylintAndCompilerReports() throws Exception {
		// The group comes from the BugPattern whose type matches the instance. URF has no start
		// line, so it is file-level, and its bare "main.c" still resolves to "src/main.c". RCN
		// uses its LongMessage, and URF its ShortMessage.
		assertEquals(Arrays.asList("src/main.c:-|Unread field|Field never read", "src/main.c:5|Null check|Redundant"),
				parseFindings(EReportFormat.FINDBUGS, "<BugCollection><BugInstance type=\"RCN\" category=\"STYLE\">"
						+ "<LongMessage>Redundant</LongMessage><SourceLine sourcepath=\"src/main.c\" start=\"5\" "
						+ "end=\"6\"/></BugInstance><BugInstance type=\"URF\"><ShortMessage>Field never read"
						+ "</ShortMessage><SourceLine sourcepath=\"main.c\"/></BugInstance><BugPattern type=\"RCN\">"
						+ "<ShortDescription>Null check</ShortDescription></BugPattern><BugPattern type=\"URF\">"
						+ "<ShortDescription>Unread field</ShortDescription></BugPattern></BugCollection>"));
		// Only the message's first line is kept, and the group joins messageName and messageId as
		// "unused-import (W0611)".
		assertEquals(Arrays.asList("src/util/a.py:3|unused-import (W0611)|Unused import os"),
				parseFindings(EReportFormat.PYLINT, "************* Module a\n{ messageId: \"W0611\", line: 3, "
						+ "message: \"Unused import os\nsecond line\", absolutePath: \"/home/u/src/util/a.py\", "
						+ "messageName: \"unused-import\" }\n"));
		// The same warning appears twice, once with the "1>" prefix and project suffix and once
		// without, and a single finding is expected; "Build succeeded." yields nothing.
		assertEquals(Arrays.asList("Web/Page.cs:14|CS0168|The variable 'e' is declared but never used"),
				parseFindings(EReportFormat.CS_COMPILER_WARNING, "1>C:\\app\\Web\\Page.cs(14,30): warning CS0168: "
						+ "The variable 'e' is declared but never used [C:\\app\\Web.csproj]\n"
						+ "C:\\app\\Web\\Page.cs(14,30): warning CS0168: The variable 'e' is declared but never used\n"
						+ "Build succeeded.\n"));
	}

	/** .NET analyzers: FxCop, SPCop and Roslyn's SARIF. */
	@Test
	public void testDotNetAnalyzerReports() throws Exception {
		// The Issue's Path and File combine into the resolved path; the rule's Name "Validate
		// arguments" is not used as the group.
		assertEquals(Arrays.asList("Web/Page.cs:20|CA1062|Validate parameter 'x'"),
				parseFindings(EReportFormat.FXCOP, "<FxCopReport><Namespaces><Namespace Name=\"Web\"><Messages>"
						+ "<Message TypeName=\"CA1062\" CheckId=\"CA1062\"><Issue Path=\"C:\\app\\Web\" File=\"Page.cs\" "
						+ "Line=\"20\">Validate parameter 'x'</Issue></Message></Messages></Namespace></Namespaces>"
						+ "<Rules><Rule TypeName=\"CA1062\"><Name>Validate arguments</Name></Rule></Rules></FxCopReport>"));
		assertEquals(Arrays.asList("Web/Page.cs:3|SPC050|Do not use SPSite"),
				parseFindings(EReportFormat.SPCOP, "<SPCopReport><Notification CheckId=\"SPC050\" "
						+ "Severity=\"CriticalWarning\" File=\"C:\\app\\Web\\Page.cs\" Line=\"3\" "
						+ "Message=\"Do not use SPSite\"/></SPCopReport>"));
		// A result without a region becomes a file-level finding.
		assertEquals(Arrays.asList("Web/Page.cs:-|CA2000|Dispose objects", "Web/Page.cs:8|CS8618|Non-nullable field"),
				parseFindings(EReportFormat.ROSLYN, "{\"version\":\"1.0.0\",\"runs\":[{\"results\":["
						+ "{\"ruleId\":\"CS8618\",\"message\":\"Non-nullable field\",\"locations\":[{\"resultFile\":"
						+ "{\"uri\":\"file:///C:/app/Web/Page.cs\",\"region\":{\"startLine\":8,\"endLine\":9}}}]},"
						+ "{\"ruleId\":\"CA2000\",\"message\":\"Dispose objects\",\"locations\":[{\"resultFile\":"
						+ "{\"uri\":\"file:///C:/app/Web/Page.cs\"}}]}]}]}"));
	}

	/** A report that is no report of its format is refused. */
	@Test
	public void testMalformedReportsAreRefused() throws Exception {
		// Each format gets the same truncated XML and must throw ReportParserException.
		for (EReportFormat format : Arrays.asList(EReportFormat.ASTREE, EReportFormat.SPCOP, EReportFormat.FXCOP,
				EReportFormat.ROSLYN, EReportFormat.PYLINT)) {
			try {
				parse(format, "<results><unclosed>");
				// This AssertionError is not a ReportParserException, so it escapes the catch and
				// fails the test.
				throw new AssertionError("No error for " + format);
			} catch (ReportParserException e) {
				// expected
			}
		}
	}

	/** Simulink Model Advisor HTML: items of failed checks at their blocks, a warning without items at the model. */
	@Test
	public void testModelAdvisor() throws Exception {
		// Model Advisor locations are qualified names, not text regions, so the findings are
		// formatted here instead of by parseFindings.
		List<String> findings = new ArrayList<>();
		for (Object info : parse(EReportFormat.MODEL_ADVISOR, "<html><head><title>Model Advisor Report for 'ctrl'"
				+ "</title></head><body><div class=\"FailedCheck\"><span class=\"CheckHeading\">Identify unconnected "
				+ "lines, input ports, and output ports</span><table><tr><th>Block</th><th>Issue</th></tr><tr><td>"
				+ "<a href=\"matlab: modeladvisorprivate hiliteSystem ctrlzfSubzsSystemzfIn1\">In1</a></td><td>"
				+ "Unconnected input</td></tr></table></div><div class=\"WarningCheck\"><span class=\"CheckHeading\">"
				+ "Check model diagnostic parameters</span><p>Warnings&nbsp;found<br></p></div></body></html>")
				.getInfos()) {
			for (DetachedFinding finding : ((ExternalAnalysisImportInfoFindings) info).getData()) {
				QualifiedNameLocation location = (QualifiedNameLocation) finding.getLocation();
				findings.add(location.getUniformPath() + ":" + location.getQualifiedName() + "|"
						+ finding.getGroupName() + "|" + finding.getMessage());
			}
		}
		Collections.sort(findings);
		// The model named in the title, "ctrl", resolves to "models/ctrl.slx". The failed check's
		// item sits at the block from its link. The warning without items sits at the model with
		// an empty qualified name, and its message equals its group.
		assertEquals(Arrays.asList("models/ctrl.slx:ctrl/Sub_System/In1|Unconnected objects|Unconnected input",
				"models/ctrl.slx:|Model diagnostics|Model diagnostics"), findings);
	}

	/** The columns after the ten required ones of an issue CSV, and only those, become the issue's custom fields. */
	@Test
	public void testIssueCsvCustomFields() throws Exception {
		// The first ten columns, id through url, are required; the empty "updated" value is
		// accepted.
		MelnevoIssue issue = ((ExternalAnalysisImportInfoIssues) parse(EReportFormat.ISSUE_CSV,
				"id,subject,assignee,author,description,created,updated,status,closed,url,priority\n"
						+ "7,Crash,carl,dora,On start,1600000000000,,open,false,http://issues/7,high\n").getInfos()
				.get(0)).getData().get(0);
		assertEquals("http://issues/7", issue.getUrl());
		// Only the eleventh column, "priority", is a custom field.
		assertEquals(Arrays.asList("priority"), new ArrayList<>(issue.getCustomFieldNames()));
		assertEquals("high", issue.getCustomFieldValue("priority"));
	}

	/** A Model Advisor title with a single quote names no model, but the items of the failed checks are kept. */
	@Test
	public void testModelAdvisorTitleWithApostrophe() throws Exception {
		List<String> paths = new ArrayList<>();
		for (Object info : parse(EReportFormat.MODEL_ADVISOR, "<html><head><title>Model Advisor Report for Bob's "
				+ "model</title></head><body><div class=\"FailedCheck\"><span class=\"CheckHeading\">Identify "
				+ "unconnected lines, input ports, and output ports</span><table><tr><th>Block</th><th>Issue</th></tr>"
				+ "<tr><td><a href=\"matlab: modeladvisorprivate hiliteSystem ctrlzfSubzsSystemzfIn1\">In1</a></td>"
				+ "<td>Unconnected input</td></tr></table></div></body></html>").getInfos()) {
			for (DetachedFinding finding : ((ExternalAnalysisImportInfoFindings) info).getData()) {
				paths.add(finding.getLocation().getUniformPath());
			}
		}
		// With no model in the title, the block link still leads to "models/ctrl.slx", and only
		// the failed check's single item is expected.
		assertEquals(Arrays.asList("models/ctrl.slx"), paths);
	}

	/** A clean PC-lint or FlexeLint run, without any message or issue element, gives no findings. */
	@Test
	public void testCleanPcLintReports() throws Exception {
		// Both a "doc" root and a "results" root without any messages give an empty list rather
		// than an error.
		assertEquals(Collections.emptyList(), parseFindings(EReportFormat.PCLINT, "<doc></doc>"));
		assertEquals(Collections.emptyList(), parseFindings(EReportFormat.PCLINT, "<results></results>"));
	}

	/** SAP Code Inspector results (as the ABAP importer writes them) of the ABAP object named by the report's path. */
	@Test
	public void testCodeInspector() throws Exception {
		IReportParser parser = ReportParserFactory.createParser(EReportFormat.SAP_CODE_INSPECTOR);
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		pathLookupIndex.addPaths(PROJECT_FILES);
		// This parser gets no type index.
		parser.init(new SimpleLogger(), pathLookupIndex, null);
		// The second argument is the report's own path, "src/zcl_calc.clas.abap.sci.json", which
		// resolves to the ABAP file "abap/src/zcl_calc.clas.abap".
		parser.parse("[{\"INSPECID\": \"I1\", \"OBJTYPE\": \"CLAS\", \"OBJNAME\": \"ZCL_CALC\", \"TEST\": "
				+ "\"CL_CI_TEST_SELECT_EXIT\", \"LINE\": 3, \"KIND\": \"W\", \"CODE\": \"0001\", \"TEXT\": "
				+ "\"EXIT in SELECT loop\", \"findingTypeId\": \"CL_CI_TEST_SELECT_EXIT[0001](W)\", \"message\": "
				+ "\"EXIT in SELECT loop\", \"startLine\": 17}]", Optional.of("src/zcl_calc.clas.abap.sci.json"));
		List<DetachedFinding> findings = ((ExternalAnalysisImportInfoFindings) parser
				.getInfos(new TokenElementIndex(new InMemoryStore()), null).getInfos().get(0)).getData();
		assertEquals(1, findings.size());
		assertEquals("abap/src/zcl_calc.clas.abap:17|CL_CI_TEST_SELECT_EXIT[0001](W)|EXIT in SELECT loop",
				findings.get(0).getLocation().getUniformPath() + ":"
						+ ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine() + "|"
						+ findings.get(0).getGroupName() + "|" + findings.get(0).getMessage());
		try {
			// Parsing without the report path must be refused, even for an empty list.
			parser.parse("[]");
			throw new AssertionError("report without path accepted");
		} catch (ReportParserException e) {
			// expected
		}
	}
}
