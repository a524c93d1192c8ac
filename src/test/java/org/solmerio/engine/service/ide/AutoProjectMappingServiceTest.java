package org.solmerio.engine.service.ide;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.MelnevoServiceTestServer;

/**
 * An IDE maps the files of its workspace to the analysed project through
 * {@code project-mapping} as the server joins it.
 */
public class AutoProjectMappingServiceTest {

	/** The folder read by the connector. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The server. */
	private static MelnevoServiceTestServer server;

	/** Starts the server and analyses the project. */
	@BeforeClass
	public static void analyseProject() throws Exception {
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		server = MelnevoServiceTestServer.analyseProject(folder.getRoot());
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * A workspace file is mapped to the project's file, with the workspace
	 * prefix to replace; a file the project does not hold has no mapping.
	 */
	@Test
	public void testProjectMapping() throws Exception {
		assertEquals("[{\"uniformPath\":\"src/A.java\",\"project\":\"p\",\"from\":\"/home/dev/ws/\",\"to\":\"\"}]",
				server.call("GET", "project-mapping?file=/home/dev/ws/src/A.java,/home/dev/ws/src/B.java",
						"admin:admin", null).body);
		assertEquals("[]", server.call("GET", "project-mapping?file=/home/dev/ws/src/A.java", "alice:key", null).body);
	}
}
