package org.solmerio.engine.service.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.service.AnalysedProjectRule;

/**
 * The dependency report ({@code dependency-report.xml}): the file or type
 * dependencies that the analysis of a project found, as a findings.xml
 * download.
 */
public class DependencyReportServiceTest {

	/** The analysed project "p": q.A (src/A.java) uses q.B (src/B.java) in lines 6 and 7. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			"package q;\n\nimport java.util.List;\n\npublic class A {\n\tB b = new B();\n\tList<B> l;\n}\n", "src/B.java",
			"package q;\n\npublic class B {\n}\n");

	/** The file report has a group per file with its dependencies, the type report the locations of the uses. */
	@Test
	public void testReports() throws Exception {
		String files = "";
		for (int i = 0; i < 240 && !files.contains("<finding"); i++) {
			Thread.sleep(500);
			files = project.getServer().call("GET", "p/p/dependency-report.xml", "admin:admin", null).body;
		}
		assertTrue(files, files.contains("<category name=\"File Dependencies\"><group name=\"src/A.java\">"
				+ "<finding message=\"src/B.java\" location=\"src/A.java\" uniformPath=\"src/A.java\"/></group>"
				+ "<group name=\"src/B.java\"></group>"));

		ServiceTestServer.Response types = project.getServer().call("GET", "p/p/dependency-report.xml?types=true",
				"admin:admin",
				null);
		assertEquals(200, types.status);
		assertTrue(types.body, types.body.contains("<category name=\"Type Dependencies\"><group name=\"q.A\">"
				+ "<finding message=\"q.B\" location=\"src/A.java\" uniformPath=\"src/A.java\" startLine=\"6\" endLine=\"6\"/>")
				&& types.body.contains("startLine=\"7\""));
	}

	/** A project that has no dependencies yet (not analysed) gets an empty report rather than an error. */
	@Test
	public void testProjectWithoutDependencies() throws Exception {
		IndexUtils.getGlobalStorageSystemFromProvider(project.getServer().storage).openGlobalIndex(ProjectIndex.class,
				null)
				.setValue("empty", new ProjectInfo("empty", "empty"));
		new IndexSchema().save(project.getServer().storage.openStorageSystem("empty"));
		ServiceTestServer.Response report = project.getServer().call("GET", "p/empty/dependency-report.xml",
				"admin:admin", null);
		assertEquals(200, report.status);
		assertTrue(report.body, report.body.endsWith("<findings></findings>"));
	}
}
