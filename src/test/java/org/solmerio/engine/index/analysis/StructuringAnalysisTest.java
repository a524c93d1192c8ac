/*
 * Writes three Java files, lets the project analysis run, and polls the metric index until the
 * "src" directory reports three files. It then checks per-file and summed line counts from that
 * index, and reads the structuring finding and nesting assessment of the deeply nested file. Value
 * positions come from the metric schema and index into each entry's values.
 */
package org.solmerio.engine.index.analysis;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.melnevo.index.configuration.AnalysisTestUtils;

/** Tests the {@link StructuringAnalysis} of a Java project as the workers run it. */
public class StructuringAnalysisTest {

	/** The folder read by the connector. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The files of an analysed Java project get their lines and source lines of code (comment and empty lines
	 * left out), summed up with the number of files for their directory; a method nested deeper than the red
	 * threshold gets a red finding and a red assessment of its lines.
	 */
	@Test
	public void testJavaProjectGetsLinesOfCode() throws Exception {
		// Only the source lines of code of A, 7, are asserted, and A's total lines enter the
		// directory sum unchanged.
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		// B has four lines: a comment, an empty line and two code lines. That gives 4 lines of
		// code but only 2 source lines.
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/B.java", "// a comment\n\nclass B {\n}");
		// C has five lines, all code, and the method nests six if statements.
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/C.java", "class C {\n\tvoid g(int x) {\n\t\tif (x > 0) { "
				+ "if (x > 1) { if (x > 2) { if (x > 3) { if (x > 4) { if (x > 5) { x++; } } } } } }\n\t}\n}");

		SchemaAwareStorageSystem project = AnalysisTestUtils.analyseJavaProject(folder.getRoot());
		HistoryAccessOption head = HistoryAccessOption.readHead("default");
		MetricDirectorySchema schema = project.openIndex("metric-schema", MetricSchemaIndex.class, head).getSchema(false);
		int files = schema.getValuePosition("Files");
		MetricDirectoryEntry directory = null;
		// The analysis results appear while the test runs, so it polls every 500 ms for up to 240
		// rounds (120 seconds). It stops once the "src" entry exists and counts 3 files, and after
		// the last round the assertions use whatever was read last.
		for (int i = 0; i < 240 && (directory == null || directory.getDoubleValue(files) < 3); i++) {
			Thread.sleep(500);
			directory = project.openIndex("metrics-dir", MetricDirectoryIndex.class, head).getValue("src");
		}
		// The index is reopened after polling so the file entries are read from the latest state.
		MetricDirectoryIndex metrics = project.openIndex("metrics-dir", MetricDirectoryIndex.class, head);
		int loc = schema.getValuePosition("Lines of Code");
		int sloc = schema.getValuePosition("Source Lines of Code");
		MetricDirectoryEntry a = metrics.getValue("src/A.java");
		MetricDirectoryEntry b = metrics.getValue("src/B.java");
		assertEquals(7, a.getDoubleValue(sloc), 0);
		assertEquals(4, b.getDoubleValue(loc), 0);
		assertEquals(2, b.getDoubleValue(sloc), 0);
		MetricDirectoryEntry c = metrics.getValue("src/C.java");
		assertEquals(3, directory.getDoubleValue(files), 0);
		// The directory's lines are summed over its files: A's lines plus 4 for B and 5 for C.
		assertEquals(a.getDoubleValue(loc) + 4 + 5, directory.getDoubleValue(loc), 0);
		// Source lines of code sum to 7 + 2 + 5 = 14.
		assertEquals(14, directory.getDoubleValue(sloc), 0);

		// get(0) takes the findings of the first requested path, src/C.java.
		List<IndexFinding> findings = project.openIndex("findings", FindingsIndex.class, head)
				.getFindings("structuring", Arrays.asList("src/C.java")).get(0);
		assertEquals(1, findings.size());
		// Six nested ifs exceed the threshold of 5, giving the depth 6 in the message.
		assertEquals("Violation of nesting depth threshold of 5: 6", findings.get(0).getMessage());
		assertEquals(ETrafficLightColor.RED, findings.get(0).getAssessment());
		Assessment nesting = (Assessment) c.getValue(schema.getValuePosition("Nesting Depth"));
		// Three lines are red, matching the three lines (2 to 4) that method g spans.
		assertEquals(3, nesting.getColorFrequency(ETrafficLightColor.RED));
		assertEquals(0, ((Assessment) a.getValue(schema.getValuePosition("Nesting Depth")))
				.getColorFrequency(ETrafficLightColor.RED));
	}
}
