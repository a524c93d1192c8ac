package com.melnevo.service.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.service.MelnevoServiceTestServer;

/**
 * The administration services answer as their documentation says, on a server with the project "p", as the server
 * joins them: string lists, option schemas, connector descriptors, accounts, roles and the deletion of a project.
 */
public class ProjectAdministrationServicesTest {

	/** The folder of the project. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The server with the project "p". */
	private static MelnevoServiceTestServer server;

	/** Creates the project. */
	@BeforeClass
	public static void createProject() throws Exception {
		server = MelnevoServiceTestServer.createProject(folder.getRoot());
	}

	/** Stops the server. */
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Calls the path as the administrator and returns the body; fails unless the call answers 200. */
	private static String call(String method, String path, String json) throws Exception {
		ServiceTestServer.Response response = server.call(method, path, "admin:admin", json);
		assertEquals(response.body, 200, response.status);
		return response.body;
	}

	/** A PUT to a string list answers "success". */
	@Test
	public void testStringListAnswersSuccess() throws Exception {
		assertEquals("success", server.call("PUT", "access-keys/alice", "alice:key", "\"x\"").body);
	}

	/** The option schemas and the connector descriptors are listed with the names of their options. */
	@Test
	public void testSchemasAndDescriptors() throws Exception {
		assertTrue(call("GET", "options/", null).contains("\"name\":\"ts.working.directory\""));
		assertTrue(call("GET", "p/p/project-options/", null).startsWith("["));
		String descriptors = call("GET", "connector-descriptors", null);
		assertTrue(descriptors, descriptors.contains("\"name\":\"Included file names\""));
		assertFalse(descriptors, descriptors.contains("null"));
	}

	/** An account that no connector of the project uses is deleted. */
	@Test
	public void testUnusedAccountIsDeleted() throws Exception {
		call("PUT", "external-credentials/unused", "{\"credentialsName\": \"unused\", \"uri\": \"http://localhost/\", "
				+ "\"username\": \"u\", \"password\": \"p\"}");
		call("DELETE", "external-credentials/unused", null);
		assertFalse(call("GET", "external-credentials", null).contains("unused"));
	}

	/** An account that a Git connector of a project uses is not deleted. */
	@Test
	public void testUsedAccountIsRefusedWithItsProject() throws Exception {
		File repository = folder.newFolder("repository");
		try (Git git = Git.init().setDirectory(repository).call()) {
			Files.write(new File(repository, "A.java").toPath(), "class A {}".getBytes(StandardCharsets.UTF_8));
			git.add().addFilepattern(".").call();
			git.commit().setMessage("first").setAuthor("tester", "tester@example.org").call();
		}
		ConfigRegistry.getInstance().addConnectorDescriptor(GitRepositoryConnectorDescriptor.class);
		call("PUT", "external-credentials/used", "{\"credentialsName\": \"used\", \"uri\": \""
				+ repository.toURI() + "\", \"username\": \"\", \"password\": \"\"}");
		assertTrue(call("PUT", "create-project", "{\"name\": \"G\", \"id\": \"git\", \"analysisProfileName\": \"Java\", "
				+ "\"connectors\": [{\"type\": \"Git\", \"options\": {\"Account\": \"used\", "
				+ "\"Included file names\": \"**.java\", \"Default branch name\": \"master\"}}]}").contains("success"));
		assertEquals(400, server.call("DELETE", "external-credentials/used", "admin:admin", null).status);
		assertTrue(call("GET", "external-credentials", null).contains("used"));
	}

	/** The roles of a project carry their names. */
	@Test
	public void testRolesCarryTheirNames() throws Exception {
		assertTrue(call("GET", "project-roles/p", null).contains("\"readableName\":\"Project Administrator\""));
	}

	/** A deleted project is no longer listed, and once the workers ran its deletion, no longer read. */
	@Test
	public void testDeleteProject() throws Exception {
		call("PUT", "create-project", AnalysisTestUtils.projectJson(folder.getRoot(), "Java").replace("\"p\"", "\"gone\""));
		call("DELETE", "projects/gone", null);
		assertFalse(call("GET", "projects", null).contains("gone"));
		AnalysisTestUtils.startWorkers(server.storage, server.lockProvider, server.messageBroker);
		for (int i = 0; i < 120 && server.call("GET", "projects/gone", "admin:admin", null).status != 404; i++) {
			Thread.sleep(500);
		}
		assertEquals(404, server.call("GET", "projects/gone", "admin:admin", null).status);
	}
}
