package com.melnevo.index.fileloaders;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;

import com.melnevo.service.MelnevoServiceTestServer;

/**
 * A project file given at the start ({@code -l q.tsproject}) is loaded by the
 * file loader that the index bundle registers for its extension, as the
 * starter loads it: the project is created.
 */
public class ProjectFileLoaderTest {

	/** The folder read by the connector and holding the project file. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The exported configuration of "p", saved with the id "q", creates the project "q". */
	@Test
	public void testLoadProjectFile() throws Exception {
		MelnevoServiceTestServer server = MelnevoServiceTestServer.createProject(folder.getRoot());
		try {
			String exported = server.call("GET", "project-configuration-export/p.tsproject", "admin:admin", null).body;
			File projectFile = new File(folder.getRoot(), "q.tsproject");
			Files.write(projectFile.toPath(), exported.replaceFirst(">p<", ">q<").getBytes(StandardCharsets.UTF_8));

			FileLoaderRegistry.getInstance().registerFileLoader(ProjectFileLoader.EXTENSION, ProjectFileLoader.class);
			String loaded = FileLoaderRegistry.getInstance().getFileLoader(projectFile, Logger.getLogger(getClass()))
					.loadFile(projectFile, server.storage, new SpecificationLoader());
			assertTrue(loaded, loaded.startsWith("Successfully loaded"));
			assertTrue(server.call("GET", "projects", "admin:admin", null).body.contains("\"q\""));
		} finally {
			server.stop();
		}
	}
}
