package org.solmerio.engine.service.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * The dependency report ({@code dependency-report.xml}): the file or type
 * dependencies of a project as a findings.xml download.
 */
public class DependencyReportServiceTest {

	/** The server with the project {@code proj}. */
	private static ServiceTestServer server;

	/**
	 * Starts the server; in {@code proj}, src/A.java (type A) depends on
	 * src/B.java (type B, used in line 3) as the architecture analysis leaves it.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		server = new ServiceTestServer();
		IndexSchema schema = new IndexSchema();
		schema.addEntry("dependencies", DependencyListIndex.class, EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		schema.addEntry("type-dependencies", TypeDependencyIndex.class, EStorageOption.COMPRESSED,
				EStorageOption.BRANCHED);
		schema.save(server.storage.openStorageSystem("proj"));
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(server.storage.openStorageSystem("proj"));
		HistoryAccessOption commit = HistoryAccessOption.readHeadWriteTimestamp("master", 10);
		project.openIndex("dependencies", DependencyListIndex.class, commit).setValue("src/A.java",
				new ArrayList<>(List.of("src/B.java")));
		ListMap<String, TextRegionLocation> locations = new ListMap<>();
		locations.add("B", new TextRegionLocation("src/A.java", "src/A.java", 30, 31, 3, 3));
		project.openIndex("type-dependencies", TypeDependencyIndex.class, commit).setValue("src/A.java",
				new ArrayList<>(List.of(new TypeDependencies("A", locations))));
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** The file report has a group per file with its dependencies, the type report the locations of the uses. */
	@Test
	public void testReports() throws Exception {
		ServiceTestServer.Response files = server.call("GET", "p/proj/dependency-report.xml?t=master:HEAD",
				"admin:admin", null);
		assertEquals(200, files.status);
		assertTrue(files.body, files.body.contains("<category name=\"File Dependencies\"><group name=\"src/A.java\">"
				+ "<finding message=\"src/B.java\" location=\"src/A.java\" uniformPath=\"src/A.java\"/>"));

		ServiceTestServer.Response types = server.call("GET", "p/proj/dependency-report.xml?t=master:HEAD&types=true",
				"admin:admin", null);
		assertEquals(200, types.status);
		assertTrue(types.body, types.body.contains("<category name=\"Type Dependencies\"><group name=\"A\">"
				+ "<finding message=\"B\" location=\"src/A.java\" uniformPath=\"src/A.java\" startLine=\"3\" endLine=\"3\"/>"));
	}

	/** A project that has no dependencies yet (not analysed) gets an empty report rather than an error. */
	@Test
	public void testProjectWithoutDependencies() throws Exception {
		IndexUtils.getGlobalStorageSystemFromProvider(server.storage).openGlobalIndex(ProjectIndex.class, null)
				.setValue("empty", new ProjectInfo("empty", "empty"));
		ServiceTestServer.Response report = server.call("GET", "p/empty/dependency-report.xml", "admin:admin", null);
		assertEquals(200, report.status);
		assertTrue(report.body, report.body.endsWith("<findings></findings>"));
	}
}
