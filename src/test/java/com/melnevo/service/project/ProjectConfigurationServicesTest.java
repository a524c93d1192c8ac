package com.melnevo.service.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnevo.service.MelnevoServiceTestServer;

/**
 * Project configurations through the project services as the server joins
 * them: a connector is validated before a project is made, a project's
 * configuration is exported and imported as another project.
 */
public class ProjectConfigurationServicesTest {

	/** The folder read by the connector. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The server. */
	private static MelnevoServiceTestServer server;

	/** Starts the server with the Java profile and the project "p" on the folder. */
	@BeforeClass
	public static void startServer() throws Exception {
		server = MelnevoServiceTestServer.createProject(folder.getRoot());
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Returns the JSON of a file-system connector on the directory. */
	private static String connector(String directory) {
		return "{\"type\": \"File System\", \"options\": {\"Input directory\": \"" + directory.replace("\\", "/")
				+ "\", \"Included file names\": \"**/*.java\"}}";
	}

	/** A connector on an existing folder is valid; one on a missing folder gets a message why not. */
	@Test
	public void testValidateConnector() throws Exception {
		assertEquals("success", server.call("PUT", "validate-connector", "admin:admin",
				connector(folder.getRoot().getAbsolutePath())).body.replace("\"", ""));
		String missing = server.call("PUT", "validate-connector", "admin:admin",
				connector(new File(folder.getRoot(), "missing").getAbsolutePath())).body;
		assertFalse(missing, missing.isEmpty() || missing.contains("success"));
		assertEquals(401, server.call("PUT", "validate-connector", "alice:key",
				connector(folder.getRoot().getAbsolutePath())).status);
	}

	/** The exported configuration of "p", given another id, is imported as a new project. */
	@Test
	public void testExportAndImport() throws Exception {
		String exported = server.call("GET", "project-configuration-export/p.tsproject", "admin:admin", null).body;
		assertTrue(exported, exported.contains(folder.getRoot().getName()));
		String copy = exported.replaceFirst(">p<", ">q<");
		assertEquals(200, server.upload("POST", "project-configuration-export", "admin:admin", "projectConfiguration",
				"q.tsproject", copy.getBytes(StandardCharsets.UTF_8)).status);
		String projects = server.call("GET", "projects", "admin:admin", null).body;
		assertTrue(projects, projects.contains("\"q\""));
	}
}
