package com.melnevo.service.project.analysis_profile;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnevo.service.MelnevoServiceTestServer;

/**
 * Analysis profiles through the profile services as the server joins them: the
 * profile of a project is listed with the project using it, exported and
 * imported again under another name.
 */
public class AnalysisProfileServicesTest {

	/** The folder read by the connector of the project. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The server. */
	private static MelnevoServiceTestServer server;

	/** Starts the server with the project "p" of the profile "Java". */
	@BeforeClass
	public static void startServer() throws Exception {
		server = MelnevoServiceTestServer.createProject(folder.getRoot());
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** The exported profile, renamed, is imported as a second profile that no project uses. */
	@Test
	public void testProfilesExportAndImport() throws Exception {
		String infos = server.call("GET", "analysis-profile-infos", "admin:admin", null).body;
		assertTrue(infos, infos.contains("{\"analysisProfileName\":\"Java\",\"projects\":[{\"id\":\"p\""));
		String exported = server.call("GET", "analysis-profile-export/Java", "admin:admin", null).body;
		assertTrue(exported, exported.contains(">Java<"));

		server.upload("POST", "analysis-profile-export", "admin:admin", "analysisProfile", "Copy.tsanalysisprofile",
				exported.replaceFirst(">Java<", ">Copy<").getBytes(StandardCharsets.UTF_8));
		String profiles = server.call("GET", "analysis-profiles", "admin:admin", null).body;
		assertTrue(profiles, profiles.contains("\"Copy\"") && profiles.contains("\"Java\""));
		infos = server.call("GET", "analysis-profile-infos", "admin:admin", null).body;
		assertTrue(infos, infos.contains("{\"analysisProfileName\":\"Copy\",\"projects\":[]}"));
	}
}
