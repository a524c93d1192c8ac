package com.melnevo.service.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/**
 * Services on the analysed project "p" (src/A.java, src/B.java): architecture upload and assessment, the file
 * dependencies, the metric delta against a baseline, the code ownership of its files and the update of the metrics in
 * the project. The tests run in the order of their names, so that the commit of the update comes last and rolls
 * nothing back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalysedProjectUploadAndMetricServicesTest {

	/** The analysed project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			"public class A {\n\tB b = new B();\n\tpublic int f(int x) {\n\t\tint y = x;\n\t\ty = 2;\n\t\treturn y;\n\t}\n}\n",
			"src/B.java", "public class B {\n}\n");

	/**
	 * An uploaded architecture is stored and assessed: its components match the files, and the findings of a
	 * component are those of its files, which its tree map counts on each file (white for none, also where no file
	 * has findings), and the content of a file under a component is the file's. The findings of a later commit are
	 * tracked against the upload's commit before it, which holds the architecture and its findings: the dead store of a
	 * file added then is found.
	 */
	@Test
	public void testArchitectureUploadIsAssessed() throws Exception {
		String architecture = "<solmerio-architecture policy=\"deny\" file-based=\"true\">"
				+ "<component name=\"a\"><code-mapping type=\"include\" regex=\"src/A.*\"/></component>"
				+ "<component name=\"b\"><code-mapping type=\"include\" regex=\"src/B.*\"/></component>"
				+ "<allow source=\"a\" target=\"b\"/></solmerio-architecture>";
		project.getServer().upload("POST", "p/p/architecture-upload", "admin:admin", "arch/layers.architecture",
				"layers.architecture", architecture.getBytes(StandardCharsets.UTF_8));
		String assessment = "";
		for (int i = 0; i < 240 && !assessment.contains("\"name\":\"a\""); i++) {
			Thread.sleep(500);
			assessment = project.getServer().call("GET", "p/p/arch-assessment/arch/layers.architecture",
					"admin:admin", null).body;
		}
		assertTrue(assessment, assessment.contains("\"matchedTypes\":{\"src/A.java\":\"src/A.java\"}"));
		String componentFindings = "";
		for (int i = 0; i < 240 && !componentFindings.contains("never read"); i++) {
			Thread.sleep(500);
			componentFindings = project.getServer().call("GET",
					"p/p/findings/-architectures-/arch/layers.architecture/a?recursive=true", "admin:admin", null).body;
		}
		assertEquals(project.getServer().call("GET", "p/p/findings/src/A.java", "admin:admin", null).body,
				componentFindings);
		assertEquals(project.getServer().call("GET", "p/p/content/src/A.java", "admin:admin", null).body,
				project.getServer().call("GET", "p/p/content/-architectures-/arch/layers.architecture/a/-src-/src/A.java",
						"admin:admin", null).body);
		String treemapOfA = "";
		for (int i = 0; i < 240 && !treemapOfA.contains("A.java"); i++) {
			Thread.sleep(500);
			treemapOfA = project.getServer().call("GET",
					"p/p/findings-treemap/-architectures-/arch/layers.architecture/a?width=400&height=300",
					"admin:admin", null).body;
		}
		int findingsOfA = componentFindings.split("\"findingIndexPartition\"").length - 1;
		assertTrue(treemapOfA, treemapOfA.contains("{\"tooltip\":\"" + findingsOfA
				+ "\",\"color\":255,\"uniformPath\":\"-architectures-/arch/layers.architecture/a/-src-/src/A.java\""));
		String treemapOfB = project.getServer().call("GET",
				"p/p/findings-treemap/-architectures-/arch/layers.architecture/b?width=400&height=300&regex=none",
				"admin:admin", null).body;
		assertTrue(treemapOfB, treemapOfB.contains("{\"tooltip\":\"0\",\"color\":16777215,"
				+ "\"uniformPath\":\"-architectures-/arch/layers.architecture/b/-src-/src/B.java\""));

		AnalysisTestUtils.writeFile(project.getFolder(), "src/C.java",
				AnalysisTestUtils.DEAD_STORE_CLASS.replace("class A", "class C"));
		String fileFindings = "";
		for (int i = 0; i < 480 && !fileFindings.contains("never read"); i++) {
			Thread.sleep(500);
			fileFindings = project.getServer().call("GET", "p/p/findings/src/C.java", "admin:admin", null).body;
		}
		assertTrue(fileFindings, fileFindings.contains("never read"));
	}

	/**
	 * Once the dependencies of the files are extracted, {@code dependencies} answers for a path without own entry
	 * (the root, or inversely a file that no file depends on) that it has none.
	 */
	@Test
	public void testDependenciesOfPathWithoutEntry() throws Exception {
		String types = "";
		for (int i = 0; i < 240 && !types.contains("\"type\":\"A\""); i++) {
			Thread.sleep(500);
			types = project.getServer().call("GET", "p/p/dependencies/src/A.java?types=true", "admin:admin", null).body;
		}
		assertTrue(types, types.contains("\"type\":\"A\""));
		assertEquals("[]", project.getServer().call("GET", "p/p/dependencies/", "admin:admin", null).body);
		assertEquals("[]", project.getServer().call("GET", "p/p/dependencies/src/A.java?inverse=true", "admin:admin",
				null).body);
	}

	/** The delta of a file's metrics against a baseline after its analysis has one (zero) value per public metric. */
	@Test
	public void testMetricDeltaAgainstStoredBaseline() throws Exception {
		ServiceTestServer.Response delta = project.getServer().call("GET",
				"p/p/metric-delta/src/A.java?baseline=" + System.currentTimeMillis(), "admin:admin", null);
		assertEquals(delta.body, 200, delta.status);
		assertTrue(delta.body, delta.body.startsWith("[{\"diff\":0.0}"));
	}

	/** Updating the metrics of the project from its profile commits a session and answers success. */
	@Test
	public void testUpdateMetricsInProject() throws Exception {
		ServiceTestServer.Response update = project.getServer().call("GET",
				"p/p/update-metrics-in-project?t=" + System.currentTimeMillis(), "admin:admin", null);
		assertEquals(update.body, 200, update.status);
		assertTrue(update.body, update.body.contains("success"));
	}

	/** The code ownership of each file is kept: each file has its one author. */
	@Test
	public void testCodeOwnershipTreemapCountsAuthors() throws Exception {
		String treemap = "";
		for (int i = 0; i < 240 && !treemap.contains("\"tooltip\":\"1\""); i++) {
			Thread.sleep(500);
			treemap = project.getServer().call("GET", "p/p/code-ownership-treemap/src?area-metric=1", "admin:admin",
					null).body;
		}
		assertTrue(treemap, treemap.contains("{\"tooltip\":\"1\",\"color\":255,\"uniformPath\":\"src/A.java\""));
	}
}
