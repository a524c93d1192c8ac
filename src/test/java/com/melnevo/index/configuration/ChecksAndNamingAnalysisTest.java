/*
 * Checks that one analysis run reports findings from default checks, a custom check and the naming
 * conventions. The test registers two check class directories and writes one Java source file. It
 * then builds a Java profile that enables the custom check by name and starts the project
 * analysis. The findings index at the head of the default branch is polled until the expected
 * counts appear. Check findings are keyed by group and location, naming findings by message, and
 * both sorted sets are compared as strings.
 */
package com.melnevo.index.configuration;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A Java project under the default profile gets the findings of the checks enabled by default, of a check the
 * profile enables by its option "Enabled checks" and of the naming conventions.
 */
public class ChecksAndNamingAnalysisTest {

	/** The folder read by the connector. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A check that is off unless a profile enables it, as a custom check of the custom checks directory. */
	@ACheck(name = "No System.exit", description = "Reports System.exit.", groupName = "Custom", defaultEnablement = EFindingEnablement.OFF, languages = ELanguage.JAVA)
	public static class SystemExitCheck extends CheckImplementationBase {

		/** {@inheritDoc} */
		@Override
		public void execute() throws CheckException {
			// Matching is by token text alone, so each token spelled exit gets a finding at that
			// token.
			for (IToken token : context.getTokens()) {
				if (token.getText().equals("exit")) {
					createFinding("System.exit called", token);
				}
			}
		}
	}

	/** Analyses a Java file with a default-enabled check's violation, System.exit and three bad names. */
	@Test
	public void testCheckAndNamingFindings() throws Exception {
		// The framework's code source location is converted to a URI first, because the File
		// constructor takes a URI.
		File classesRoot = new File(CheckImplementationBase.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI());
		CheckRegistry.getInstance().registerCheckClassDirectory(new File(classesRoot, "eu/galriro/check"));
		// Registers the test classes' own location so that SystemExitCheck can be found as a check
		// class.
		CheckRegistry.getInstance().registerCheckClassDirectory(new File(
				SystemExitCheck.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/A.java",
				"public class bad_type {\n\tpublic void Bad_Name_Method(int Bad_Param) {\n\t\ttry {\n\t\t\trun(Bad_Param);\n"
						+ "\t\t} catch (Exception e) {\n\t\t\te.printStackTrace();\n\t\t}\n\t\tSystem.exit(1);\n\t}\n}\n");
		AnalysisTestUtils.registerAnalyses();
		AnalysisProfile profile = AnalysisTestUtils.createJavaProfile("Java");
		// The option value is the fully qualified class name of the check.
		profile.setOptionValue("Enabled checks", SystemExitCheck.class.getName());

		SchemaAwareStorageSystem project = AnalysisTestUtils.analyseJavaProject(folder.getRoot(), profile);
		TreeSet<String> checkFindings = new TreeSet<>();
		TreeSet<String> namingFindings = new TreeSet<>();
		// Polls at most 240 times, 500 ms apart (about 120 s), and stops once 2 check findings and
		// 3 naming findings are seen.
		for (int i = 0; i < 240 && (checkFindings.size() < 2 || namingFindings.size() < 3); i++) {
			Thread.sleep(500);
			// Both sets are cleared each round so that they hold only the current head's findings
			// and not those of earlier rounds.
			checkFindings.clear();
			namingFindings.clear();
			for (List<IndexFinding> findings : project.openIndex("findings", FindingsIndex.class,
					HistoryAccessOption.readHead("default")).getAllFindings().extractSecondList()) {
				for (IndexFinding finding : findings) {
					if (finding.getCategoryName().equals("Code Anomalies")) {
						// Builds a key such as "No System.exit@src/A.java:8-8"; the TreeSet keeps
						// the keys sorted and free of duplicates, so its string form is stable.
						checkFindings.add(finding.getGroupName() + "@" + finding.getLocationString());
					} else if (finding.getCategoryName().equals("Naming Conventions")) {
						namingFindings.add(finding.getMessage());
					}
				}
			}
		}
		// If polling ran out, this fails and shows whatever was collected.
		assertEquals("[Call to printStackTrace()@src/A.java:6-6, No System.exit@src/A.java:8-8]", checkFindings.toString());
		assertEquals("[The method name `Bad_Name_Method` violates the naming convention, "
				+ "The parameter name `Bad_Param` violates the naming convention, "
				+ "The type name `bad_type` violates the naming convention]", namingFindings.toString());
	}
}
