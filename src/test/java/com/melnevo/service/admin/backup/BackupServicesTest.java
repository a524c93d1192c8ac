package com.melnevo.service.admin.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.melnevo.service.MelnevoServiceTestServer;

/**
 * A backup downloaded from one server through {@code melnevo-backup.zip} is
 * imported into a new server through {@code import-backup}, as the servers join
 * them: the project and the global data come over (unpacked in the default
 * working directory).
 */
public class BackupServicesTest {

	/** The folder read by the connector of the project. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** Returns the body of a GET of the path as the administrator. */
	private static byte[] download(MelnevoServiceTestServer server, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** The backup of the project and the global data is restored on another server. */
	@Test
	public void testBackupDownloadAndImport() throws Exception {
		MelnevoServiceTestServer source = MelnevoServiceTestServer.createProject(folder.getRoot());
		assertEquals(200, source.call("PUT", "dashboards/admin/Backed", "admin:admin",
				"{\"name\": \"Backed\", \"owner\": \"admin\", \"descriptorJSON\": \"{}\"}").status);
		byte[] backup = download(source, "melnevo-backup.zip?include-global=true&include-project=p");
		source.stop();

		LocalLockProvider lockProvider = new LocalLockProvider();
		MelnevoServiceTestServer target = new MelnevoServiceTestServer(new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(lockProvider)), lockProvider, new LocalMessageBroker());
		try {
			assertEquals(400, target.call("GET", "dashboards/admin/Backed", "admin:admin", null).status);
			target.upload("POST", "import-backup", "admin:admin", "backup", "melnevo-backup.zip", backup);
			assertTrue(target.call("GET", "projects", "admin:admin", null).body.contains("\"p\""));
			assertEquals(200, target.call("GET", "dashboards/admin/Backed", "admin:admin", null).status);
		} finally {
			target.stop();
		}
	}
}
