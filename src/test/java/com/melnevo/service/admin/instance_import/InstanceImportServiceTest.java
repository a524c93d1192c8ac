package com.melnevo.service.admin.instance_import;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.MelnevoServiceTestServer;

/**
 * A new server imports the settings and the project of another server through
 * {@code instance-import/} as the servers join it, its workers running the
 * import jobs.
 */
public class InstanceImportServiceTest {

	/** The folder read by the connector of the project. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** Waits until the progress of the import holds the text; returns the progress. */
	private static String awaitProgress(MelnevoServiceTestServer server, String text) throws Exception {
		String progress = "";
		for (int i = 0; i < 240 && !progress.contains(text); i++) {
			Thread.sleep(500);
			progress = server.call("GET", "instance-import/progress", "admin:admin", null).body;
		}
		return progress;
	}

	/** The global data (a dashboard), then the project come over from the source server. */
	@Test
	public void testInstanceImport() throws Exception {
		MelnevoServiceTestServer source = MelnevoServiceTestServer.createProject(folder.getRoot());
		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		MelnevoServiceTestServer target = new MelnevoServiceTestServer(new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(lockProvider)), lockProvider, messageBroker);
		try {
			assertEquals(200, source.call("PUT", "dashboards/admin/Imported", "admin:admin",
					"{\"name\": \"Imported\", \"owner\": \"admin\", \"descriptorJSON\": \"{}\"}").status);
			assertEquals(200, target.call("PUT", "options/server?name=ts.working.directory", "admin:admin",
					"{\"workingDirectory\": \"" + folder.newFolder().getAbsolutePath().replace("\\", "/") + "\"}").status);
			AnalysisTestUtils.startWorkers(target.storage, lockProvider, messageBroker);

			assertEquals(200, target.call("PUT", "instance-import/credentials", "admin:admin", "{\"melnevoUrl\": \""
					+ source.getBaseUrl() + "\", \"username\": \"admin\", \"apiToken\": \"admin\"}").status);
			assertEquals(200, target.call("POST", "instance-import/fetch-global", "admin:admin", "").status);
			String global = awaitProgress(target, "GLOBAL_IMPORT_FINISHED");
			assertTrue(global, global.contains("GLOBAL_IMPORT_FINISHED"));
			assertEquals(200, target.call("GET", "dashboards/admin/Imported", "admin:admin", null).status);

			assertEquals(200, target.call("POST", "instance-import/fetch-projects", "admin:admin", "p").status);
			String projects = awaitProgress(target, "PROJECT_IMPORT_FINISHED");
			assertTrue(projects, projects.contains("PROJECT_IMPORT_FINISHED"));
			assertTrue(target.call("GET", "projects", "admin:admin", null).body.contains("\"p\""));
		} finally {
			source.stop();
			target.stop();
		}
	}
}
