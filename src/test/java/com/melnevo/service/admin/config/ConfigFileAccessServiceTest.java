package com.melnevo.service.admin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.service.AnalysedProjectRule;

/**
 * The files of the server's folder {@code config} through
 * {@code config-files/} as the server joins it: the administrator lists,
 * reads and writes them, a user without roles may not, and no name leads out
 * of the folder.
 */
public class ConfigFileAccessServiceTest {

	/** The server. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.serverOnly();

	/** A file written through the service is listed and read back; other names and users are refused. */
	@Test
	public void testConfigFiles() throws Exception {
		File written = new File("config", "test-config-access.properties");
		try {
			assertEquals(200, project.getServer().call("PUT", "config-files/test-config-access.properties",
					"admin:admin",
					"\"a=1\\nb=2\"").status);
			String listed = project.getServer().call("GET", "config-files/", "admin:admin", null).body;
			assertTrue(listed, listed.contains("test-config-access.properties") && listed.contains("melnevo.license"));
			assertEquals("a=1\nb=2", project.getServer().call("GET", "config-files/test-config-access.properties",
					"admin:admin",
					null).body.replace("\"", "").replace("\\n", "\n"));
		} finally {
			written.delete();
		}
		assertTrue(project.getServer().call("GET", "config-files/..%2Fpom.xml", "admin:admin", null).status >= 400);
		assertTrue(project.getServer().call("GET", "config-files/", "alice:key", null).status >= 400);
	}
}
