package com.melnevo.service.admin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.melnevo.service.MelnevoServiceTestServer;

/**
 * The files of the server's folder {@code config} through
 * {@code config-files/} as the server joins it: the administrator lists,
 * reads and writes them, a user without roles may not, and no name leads out
 * of the folder.
 */
public class ConfigFileAccessServiceTest {

	/** The server. */
	private static MelnevoServiceTestServer server;

	/** Starts the server. */
	@BeforeClass
	public static void startServer() throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		server = new MelnevoServiceTestServer(new PartitionedStorageSystemProvider(
				new InMemoryStorageSystem(lockProvider)), lockProvider, new LocalMessageBroker());
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** A file written through the service is listed and read back; other names and users are refused. */
	@Test
	public void testConfigFiles() throws Exception {
		File written = new File("config", "test-config-access.properties");
		try {
			assertEquals(200, server.call("PUT", "config-files/test-config-access.properties", "admin:admin",
					"\"a=1\\nb=2\"").status);
			String listed = server.call("GET", "config-files/", "admin:admin", null).body;
			assertTrue(listed, listed.contains("test-config-access.properties") && listed.contains("melnevo.license"));
			assertEquals("a=1\nb=2", server.call("GET", "config-files/test-config-access.properties", "admin:admin",
					null).body.replace("\"", "").replace("\\n", "\n"));
		} finally {
			written.delete();
		}
		assertTrue(server.call("GET", "config-files/..%2Fpom.xml", "admin:admin", null).status >= 400);
		assertTrue(server.call("GET", "config-files/", "alice:key", null).status >= 400);
	}
}
