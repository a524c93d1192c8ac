package org.solmerio.engine.service.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;
import com.melnevo.service.MelnevoServiceTestServer;

/**
 * The client cache of the findings tree map, as the server joins it: an answer
 * given while the project is analysed is asked for again and replaced once the
 * analysis has ended; then an answer for a fixed commit is cached, one for the
 * head is asked for again, and the same tag is not modified.
 */
public class AnalysisAwareQueryBasedCachingServiceTest {

	/** The server and its project (no workers run until the test starts them). */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.created();

	/**
	 * Asks for the findings tree map (at the head, or with the given query) as admin, with the tag (if not null) of
	 * an earlier answer.
	 */
	private static HttpURLConnection getTreeMap(String ifNoneMatch, String... query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				project.getServer().getBaseUrl() + "p/p/findings-treemap/" + String.join("", query)).openConnection();
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		if (ifNoneMatch != null) {
			connection.setRequestProperty("If-None-Match", ifNoneMatch);
		}
		return connection;
	}

	/**
	 * The answer given before the analysis ends must be asked for again; once the analysis has ended, an answer for a
	 * fixed commit is cached, while the findings at the head come under another tag, asked for again and not
	 * modified, and the earlier tag gets the new answer.
	 */
	@Test
	public void testTreeMapCachedOnlyOnceAnalysed() throws Exception {
		MelnevoServiceTestServer server = project.getServer();
		AnalysisTestUtils.writeFile(project.getFolder(), "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		HttpURLConnection before = getTreeMap(null);
		assertEquals(200, before.getResponseCode());
		assertEquals("private, max-age=0", before.getHeaderField("Cache-Control"));

		AnalysisTestUtils.startWorkers(server.storage, server.lockProvider, server.messageBroker);
		HttpURLConnection fixed = getTreeMap(null, "?t=" + System.currentTimeMillis());
		for (int i = 0; i < 240 && fixed.getHeaderField("Cache-Control").endsWith("=0"); i++) {
			Thread.sleep(500);
			fixed = getTreeMap(null, "?t=" + System.currentTimeMillis());
		}
		assertEquals("private, max-age=36000", fixed.getHeaderField("Cache-Control"));
		HttpURLConnection after = getTreeMap(null);
		assertEquals("private, max-age=0", after.getHeaderField("Cache-Control"));
		assertNotEquals(before.getHeaderField("ETag"), after.getHeaderField("ETag"));
		assertTrue(new String(after.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("src/A.java"));
		assertEquals(200, getTreeMap(before.getHeaderField("ETag")).getResponseCode());
		assertEquals(304, getTreeMap(after.getHeaderField("ETag")).getResponseCode());
	}
}
