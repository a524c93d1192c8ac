package com.melnevo.index.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.ELicenseType;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

/**
 * Analyses a project with a file-system connector on a folder of Java files with the analyses that
 * {@link AnalysisContributor} contributes, run by the scheduler and a worker as the server runs them.
 */
public class JavaProjectAnalysisTest {

	/** The folder read by the connector. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The workers find the dead store of the Java file (a dataflow finding), aggregate its metrics and
	 * track its methods for the test gap analysis.
	 */
	@Test
	public void testJavaProjectIsAnalysed() throws Exception {
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);

		SchemaAwareStorageSystem project = AnalysisTestUtils.analyseJavaProject(folder.getRoot());
		HistoryAccessOption head = HistoryAccessOption.readHead("default");
		List<IndexFinding> findings = new ArrayList<>();
		MetricDirectoryEntry metrics = null;
		for (int i = 0; i < 240 && (findings.isEmpty() || metrics == null); i++) {
			Thread.sleep(500);
			findings.clear();
			project.openIndex("findings", FindingsIndex.class, head).getAllFindings().extractSecondList()
					.forEach(findings::addAll);
			metrics = project.openIndex("metrics-dir", MetricDirectoryIndex.class, head).getValue("src/A.java");
		}
		assertEquals(1, findings.size());
		assertEquals("The value assigned to variable 'y' is never read", findings.get(0).getMessage());
		assertTrue(findings.get(0).getLocationString().startsWith("src/A.java:3"));
		assertEquals(ETrafficLightColor.YELLOW, findings.get(0).getAssessment());
		assertNotNull(metrics);

		// test gap: the methods of the file are tracked
		List<AssociatedMethodInfo> methods = project.openIndex("tga-method-info", MethodInfoIndex.class, head)
				.getAssociatedMethodInfosForExactPath("src/A.java");
		assertEquals(1, methods.size());
		assertEquals("f", methods.get(0).getMethodName());
	}

	/**
	 * With the copyright license analysis enabled in the profile, the license index holds the license of each file
	 * with a license comment; the empty catch block is found with the assessment of its finding type.
	 */
	@Test
	public void testCopyrightLicensesAndEmptyBlock() throws Exception {
		AnalysisTestUtils.writeFile(folder.getRoot(), "A.java",
				"/* Licensed under the Apache License, Version 2.0 */\nclass A {\n int f() {\n return 1;\n }\n}\n");
		AnalysisTestUtils.writeFile(folder.getRoot(), "B.java", "// Copyright 2024, MIT License\nclass B {\n void f() {\n"
				+ " try {\n f();\n } catch (RuntimeException e) {\n }\n }\n}\n");
		AnalysisTestUtils.writeFile(folder.getRoot(), "C.java", "class C {\n int f() {\n return 1;\n }\n}\n");
		AnalysisTestUtils.registerAnalyses();
		AnalysisProfile profile = AnalysisTestUtils.createJavaProfile("Java");
		profile.setOptionValue("Enable copyright license analysis", "true");

		SchemaAwareStorageSystem project = AnalysisTestUtils.analyseJavaProject(folder.getRoot(), profile);
		HistoryAccessOption head = HistoryAccessOption.readHead("default");
		List<IndexFinding> findings = new ArrayList<>();
		for (int i = 0; i < 240 && findings.isEmpty(); i++) {
			Thread.sleep(500);
			project.openIndex("findings", FindingsIndex.class, head).getAllFindings().extractSecondList()
					.forEach(findings::addAll);
		}
		assertEquals(1, findings.size());
		assertEquals("Empty `catch` block", findings.get(0).getMessage());
		assertEquals(ETrafficLightColor.YELLOW, findings.get(0).getAssessment());

		CopyrightLicenseIndex licenses = project.openIndex(CopyrightLicenseIndex.INDEX_NAME,
				CopyrightLicenseIndex.class, head);
		assertEquals(ELicenseType.APACHE, licenses.getValue("A.java").getLicenseType());
		assertEquals(ELicenseType.MIT, licenses.getValue("B.java").getLicenseType());
		assertNull(licenses.getValue("C.java"));
	}
}
