package com.melnevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceClient;

import com.google.gson.JsonParser;
import com.melnevo.index.configuration.AnalysisTestUtils;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The resource services of a project answer from its analysis, as the server
 * joins them: a project with a file-system connector on a folder with one Java
 * file is created through {@code create-project}, analysed by the workers,
 * then read through HTTP.
 */
public class AnalysedProjectServicesTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/** The dead store of the file is listed by {@code findings/}; a user without roles is refused. */
	@Test
	public void testFindings() throws Exception {
		String findings = "";
		for (int i = 0; i < 240 && !findings.contains("never read"); i++) {
			Thread.sleep(500);
			findings = project.getServer().call("GET", "p/p/findings/src/A.java", "admin:admin", null).body;
		}
		assertTrue(findings, findings.contains("The value assigned to variable 'y' is never read"));
		assertEquals(401, project.getServer().call("GET", "p/p/findings/src/A.java", "alice:key", null).status);
	}

	/**
	 * The metrics of the file are read by {@code metrics} and its history by {@code metric-history}, one value per
	 * entry of the (public) {@code metric-schema}; unknown paths are bad requests.
	 */
	@Test
	public void testMetrics() throws Exception {
		ServiceTestServer.Response metrics = project.getServer().call("GET", "p/p/metrics/src/A.java", "admin:admin",
				null);
		assertEquals(200, metrics.status);
		assertTrue(metrics.body, metrics.body.contains("src/A.java"));
		int schemaSize = JsonParser.parseString(project.getServer().call("GET", "p/p/metric-schema/", "admin:admin",
				null).body).getAsJsonObject().getAsJsonArray("entries").size();
		assertEquals(schemaSize, JsonParser.parseString(metrics.body).getAsJsonObject().getAsJsonArray("values").size());
		String history = project.getServer().call("GET", "p/p/metric-history/src/A.java", "admin:admin", null).body;
		assertEquals(schemaSize, JsonParser.parseString(history).getAsJsonArray().get(0).getAsJsonObject()
				.getAsJsonArray("values").size());
		assertEquals(400, project.getServer().call("GET", "p/p/metrics/src/B.java", "admin:admin", null).status);
	}

	/** The metric history of the file has an entry, as JSON and as CSV with one column per metric. */
	@Test
	public void testMetricHistory() throws Exception {
		ServiceTestServer.Response history = project.getServer().call("GET", "p/p/metric-history/src/A.java",
				"admin:admin", null);
		assertEquals(200, history.status);
		assertTrue(history.body, history.body.contains("timestamp"));
		ServiceTestServer.Response csv = project.getServer().call("GET", "p/p/metric-history-csv/src/A.java",
				"admin:admin", null);
		assertEquals(200, csv.status);
		assertTrue(csv.body, csv.body.startsWith("timestamp;") && csv.body.split("\n").length >= 2);
	}

	/** The Java service client reads the content of the file, which {@code content/} answers to it as XML. */
	@Test
	public void testContentThroughServiceClient() throws Exception {
		assertEquals(AnalysisTestUtils.DEAD_STORE_CLASS, new ServiceClient().getContent("src/A.java", "p",
				new ServerDetails(project.getServer().getBaseUrl(), "admin", "admin")));
	}

	/**
	 * The Java service client reads a folder's children from {@code dir} (null for an unknown folder), the
	 * project's languages from {@code project-languages} and its progress from the project's
	 * {@code analysis-progress} (none left once analysed).
	 */
	@Test
	public void testProjectServicesThroughServiceClient() throws Exception {
		ServerDetails server = new ServerDetails(project.getServer().getBaseUrl(), "admin", "admin");
		ServiceClient client = new ServiceClient();
		assertEquals(Set.of("src/A.java"), client.getContainerInfo("src", "p", server).getChildren());
		assertNull(client.getContainerInfo("lib", "p", server));
		assertEquals(Set.of(ELanguage.JAVA), client.getLanguagesForProject("p", server));
		assertEquals(List.of(), client.getAnalysisProgress("p", server));
	}
}
