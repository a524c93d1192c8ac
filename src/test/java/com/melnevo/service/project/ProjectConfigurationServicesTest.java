package com.melnevo.service.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.service.AnalysedProjectRule;

/**
 * Project configurations through the project services as the server joins
 * them: a connector is validated before a project is made, a project's
 * configuration is exported and imported as another project.
 */
public class ProjectConfigurationServicesTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.created();

	/** Returns the JSON of a file-system connector on the directory. */
	private static String connector(String directory) {
		return "{\"type\": \"File System\", \"options\": {\"Input directory\": \"" + directory.replace("\\", "/")
				+ "\", \"Included file names\": \"**/*.java\"}}";
	}

	/** A connector on an existing folder is valid; one on a missing folder gets a message why not. */
	@Test
	public void testValidateConnector() throws Exception {
		assertEquals("success", project.getServer().call("PUT", "validate-connector", "admin:admin",
				connector(project.getFolder().getAbsolutePath())).body.replace("\"", ""));
		String missing = project.getServer().call("PUT", "validate-connector", "admin:admin",
				connector(new File(project.getFolder(), "missing").getAbsolutePath())).body;
		assertFalse(missing, missing.isEmpty() || missing.contains("success"));
		assertEquals(401, project.getServer().call("PUT", "validate-connector", "alice:key",
				connector(project.getFolder().getAbsolutePath())).status);
	}

	/** The exported configuration of "p", given another id, is imported as a new project. */
	@Test
	public void testExportAndImport() throws Exception {
		String exported = project.getServer().call("GET", "project-configuration-export/p.tsproject", "admin:admin",
				null).body;
		assertTrue(exported, exported.contains(project.getFolder().getName()));
		String copy = exported.replaceFirst(">p<", ">q<");
		assertEquals(200, project.getServer().upload("POST", "project-configuration-export", "admin:admin",
				"projectConfiguration",
				"q.tsproject", copy.getBytes(StandardCharsets.UTF_8)).status);
		String projects = project.getServer().call("GET", "projects", "admin:admin", null).body;
		assertTrue(projects, projects.contains("\"q\""));
	}
}
