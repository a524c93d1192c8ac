package com.melnevo.service.project.analysis_profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.service.AnalysedProjectRule;

/**
 * Analysis profiles through the profile services as the server joins them: the
 * profile of a project is listed with the project using it, exported and
 * imported again under another name.
 */
public class AnalysisProfileServicesTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.created();

	/** The exported profile, renamed, is imported as a second profile that no project uses. */
	@Test
	public void testProfilesExportAndImport() throws Exception {
		String infos = project.getServer().call("GET", "analysis-profile-infos", "admin:admin", null).body;
		assertTrue(infos, infos.contains("{\"analysisProfileName\":\"Java\",\"projects\":[{\"id\":\"p\""));
		String exported = project.getServer().call("GET", "analysis-profile-export/Java", "admin:admin", null).body;
		assertTrue(exported, exported.contains(">Java<"));

		project.getServer().upload("POST", "analysis-profile-export", "admin:admin", "analysisProfile",
				"Copy.tsanalysisprofile",
				exported.replaceFirst(">Java<", ">Copy<").getBytes(StandardCharsets.UTF_8));
		String profiles = project.getServer().call("GET", "analysis-profiles", "admin:admin", null).body;
		assertTrue(profiles, profiles.contains("\"Copy\"") && profiles.contains("\"Java\""));
		infos = project.getServer().call("GET", "analysis-profile-infos", "admin:admin", null).body;
		assertTrue(infos, infos.contains("{\"analysisProfileName\":\"Copy\",\"projects\":[]}"));
	}

	/** A profile that lacks its languages and tools is refused as bad input. */
	@Test
	public void testIncompleteProfileIsRefused() throws Exception {
		assertEquals(400, project.getServer().call("PUT", "analysis-profiles/Mini", "admin:admin",
				"{\"name\": \"Mini\"}").status);
	}
}
