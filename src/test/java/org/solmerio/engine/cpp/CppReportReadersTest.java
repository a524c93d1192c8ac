/*
 * Feeds small inline reports to the C/C++ report readers and checks what comes out. A gcov text
 * report is turned into covered and uncovered lines of a source file. A Clang plist goes through a
 * SAX handler that calls back with each diagnostic and its statement path.
 */
package org.solmerio.engine.cpp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.cpp.clang.ClangReportReader;
import org.solmerio.engine.cpp.coverage.GcovReportHandler;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.xml.XMLUtils;

/** Tests the readers of gcov and Clang analyzer reports on small samples. */
public class CppReportReadersTest {

	/** A gcov report: counts, never run lines, lines without code. */
	@Test
	public void testGcovReport() throws Exception {
		CoverageInfoRetriever retriever = new CoverageInfoRetriever();
		new GcovReportHandler(retriever).handleReport("        -:    0:Source:src/main.c\n"
				+ "        -:    1:#include <stdio.h>\n" + "        1:    2:int main() {\n"
				+ "    #####:    3:  puts(\"never\");\n" + "       2*:    4:  return 0;\n" + "        -:    5:}\n");
		LineCoverageInfo coverage = retriever.getOrCreateLineCoverageInfo("src/main.c");
		assertEquals(List.of(2, 4), coverage.getFullyCoveredLines());
		assertEquals(List.of(3), coverage.getUncoveredLines());
	}

	/** A Clang plist report with one diagnostic and its path of events. */
	@Test
	public void testClangPlist() throws Exception {
		// File numbers in the plist index the "files" array, so 0 is a.c and 1 is b.h. The path
		// holds one "control" entry and two "event" entries.
		String plist = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
				+ "<key>files</key><array><string>a.c</string><string>b.h</string></array>"
				+ "<key>diagnostics</key><array><dict>"
				+ "<key>path</key><array>"
				+ "<dict><key>kind</key><string>control</string></dict>"
				+ "<dict><key>kind</key><string>event</string><key>location</key><dict><key>line</key><integer>3</integer>"
				+ "<key>col</key><integer>1</integer><key>file</key><integer>1</integer></dict>"
				+ "<key>message</key><string>p is null</string></dict>"
				+ "<dict><key>kind</key><string>event</string><key>location</key><dict><key>line</key><integer>7</integer>"
				+ "<key>col</key><integer>2</integer><key>file</key><integer>0</integer></dict>"
				+ "<key>message</key><string>dereference</string></dict></array>"
				+ "<key>description</key><string>Null dereference</string>"
				+ "<key>check_name</key><string>core.NullDereference</string>"
				+ "<key>location</key><dict><key>line</key><integer>7</integer><key>col</key><integer>2</integer>"
				+ "<key>file</key><integer>0</integer></dict></dict></array></dict></plist>";
		List<String> findings = new ArrayList<>();
		List<StatementPathElement> path = new ArrayList<>();
		// The SAX parser drives the handler, which calls the lambda once per diagnostic with the
		// rule, message, file, line and statement path.
		XMLUtils.parseSAX(XMLUtils.toInputSource(plist),
				new ClangReportReader.PlistHandler((rule, message, file, line, statementPath) -> {
					findings.add(rule + "|" + message + "|" + file + ":" + line);
					path.addAll(statementPath);
				}));
		assertEquals(List.of("core.NullDereference|Null dereference|a.c:7"), findings);
		// Only the two events become path elements, so the control entry is left out.
		assertEquals(2, path.size());
		// The first event has file 1, so its location is in b.h.
		assertEquals("b.h", path.get(0).getLocation().getUniformPath());
		// The second element names index 0, the first event, as its predecessor.
		assertEquals(List.of(0), List.copyOf(path.get(1).getPredecessorPathElements()));
	}
}
