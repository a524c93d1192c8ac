/*
 * Writes a class holding one method and another class holding that method plus a second one. It
 * then polls the findings and metric indexes until both clone findings and a clone coverage for A
 * appear. It checks the findings, the clone class stored under B's path, and A's coverage.
 */
package org.solmerio.engine.index.code_clones;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.configuration.AnalysisTestUtils;

/**
 * A Java project with a method standing in two files gets a clone class, a clone finding in each file and
 * the clone coverage of the files.
 */
public class CloneClassSynchronizerTest {

	/** The folder read by the connector. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The method cloned into both files (lines 2 to 12). */
	private static final String METHOD = "\tpublic int sum(int[] values) {\n\t\tint sum = 0;\n"
			+ "\t\tfor (int value : values) {\n\t\t\tif (value > 0) {\n\t\t\t\tsum += value;\n\t\t\t} else {\n"
			+ "\t\t\t\tsum -= value;\n\t\t\t}\n\t\t}\n\t\treturn sum;\n\t}\n";

	/** The clones are found in both files, and the cloned file A is half covered by clones. */
	@Test
	public void testClonesAreDetected() throws Exception {
		// A has 23 lines: the class line, the 11-line cloned method, the 10-line method one() and
		// the closing brace.
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/A.java", "public class A {\n" + METHOD + "\tpublic int one() {\n"
				+ "\t\tint a = 1;\n\t\tint b = a * 2;\n\t\tint c = b - a;\n\t\tif (c > a) {\n\t\t\tc = a;\n\t\t}\n"
				+ "\t\tSystem.out.println(c);\n\t\treturn c;\n\t}\n}\n");
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/B.java", "public class B {\n" + METHOD + "}\n");

		SchemaAwareStorageSystem project = AnalysisTestUtils.analyseJavaProject(folder.getRoot());
		HistoryAccessOption head = HistoryAccessOption.readHead("default");
		List<String> findings = new ArrayList<>();
		int position = project.openIndex("metric-schema", MetricSchemaIndex.class, head).getSchema(false)
				.getValuePosition("clone-coverage");
		double coverage = 0;
		// Polls every 500 ms for up to 240 rounds until two clone findings exist and A's coverage
		// is nonzero. After the last round the assertions use the last values read.
		for (int i = 0; i < 240 && (findings.size() < 2 || coverage == 0); i++) {
			Thread.sleep(500);
			// Clearing each round keeps findings from earlier polls from being counted twice.
			findings.clear();
			for (List<IndexFinding> fileFindings : project.openIndex("findings", FindingsIndex.class, head)
					.getAllFindings().extractSecondList()) {
				// Each clone finding is recorded as its location plus the path of its first
				// sibling location, which is the other clone instance.
				fileFindings.stream().filter(finding -> finding.getGroupName().equals("Clones")).forEach(finding -> findings
						.add(finding.getLocationString() + " " + finding.getSiblingLocations().get(0).getUniformPath()));
			}
			MetricDirectoryEntry metrics = project.openIndex("metrics-dir", MetricDirectoryIndex.class, head)
					.getValue("src/A.java");
			// A's metric entry is missing until the analysis writes it. Treating that as 0 keeps
			// the loop polling.
			coverage = metrics == null ? 0 : metrics.getDoubleValue(position);
		}
		// The expected string fixes the order of the findings too, A's before B's.
		assertEquals("[src/A.java:1-11 src/B.java, src/B.java:1-11 src/A.java]", findings.toString());

		// Clone class entries are looked up by keys starting with B's path, and getSecond(0) takes
		// the value of the first match.
		CloneClassInfo cloneClass = project.openIndex(CloneClassIndex.INDEX_NAME, CloneClassIndex.class, head)
				.getEntriesStartingWith("src/B.java#").getSecond(0);
		assertEquals(2, cloneClass.getInstances().size());
		assertEquals("src/A.java", cloneClass.getInstances().get(1).getUniformPath());
		// The tolerance accepts coverage from 0.4 to 0.6. The 11 cloned lines make up roughly half
		// of A's 23 lines.
		assertEquals(0.5, coverage, 0.1);
	}
}
