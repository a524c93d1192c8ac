/*
 * Writes a badly formatted and a tidy C# file, analyses them as a C# project, and polls the
 * findings index at the head of "default" until the first file has a finding. It then expects
 * exactly one aggregated formatting finding for the bad file and none for the tidy one.
 */
package com.melnevo.index.findings;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.dotnet.stylecop.StyleCopExecutor;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.configuration.AnalysisTestUtils;

/** Tests the C# formatting analysis of a C# project under the default profile, through the built StyleCop runner. */
public class CSFormattingAnalyzerTest {

	/** The folder read by the connector. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A file with more formatting violations than the threshold gets the finding, a tidy file none. */
	@Test
	public void testBadlyFormattedFileGetsFinding() throws Exception {
		// Without the StyleCop executable beside the executor class, the test is skipped rather
		// than failed.
		Assume.assumeNotNull(StyleCopExecutor.class.getResource("StyleCopCLI.exe"));
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/Bad.cs", "class Bad {\n\tint F(int a,int b) {\n"
				+ "        if(a==b) {\n            return  a; \n        }\n\n\n        return b;\n    }\n}\n");
		// The comment text holds braces, a comma and double spaces; expecting no finding for this
		// file means text inside a comment must not count as a violation.
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/Good.cs", "class Good\n{\n    int F(int a, int b)\n    {\n"
				+ "        if (a == b)\n        {\n            return a; // \"{  ,\"\n        }\n\n        return b;\n    }\n}\n");

		SchemaAwareStorageSystem project = AnalysisTestUtils.analyseProject(folder.getRoot(), ELanguage.CS, "**/*.cs");
		List<? extends List<IndexFinding>> findings = null;
		// Polls up to 240 times at 500 ms, about two minutes; the result lists follow the order of
		// the path list, so index 0 is Bad.cs.
		for (int i = 0; i < 240 && (findings == null || findings.get(0) == null || findings.get(0).isEmpty()); i++) {
			Thread.sleep(500);
			findings = project.openIndex("findings", FindingsIndex.class, HistoryAccessOption.readHead("default"))
					.getFindings("cs-formatting", Arrays.asList("src/Bad.cs", "src/Good.cs"));
		}
		assertEquals(1, findings.get(0).size());
		// The ten single violations are folded into one finding whose message carries their count.
		assertEquals("Ensure usage of code formatter (10 findings)", findings.get(0).get(0).getMessage());
		assertEquals(0, findings.get(1).size());
	}
}
