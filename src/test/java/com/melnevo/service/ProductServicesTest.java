package com.melnevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.service.ServiceTestServer.Response;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The code search, threshold path, findings list, Roslyn rule upload and
 * perspective context services, through HTTP on an analysed project.
 */
public class ProductServicesTest {

	/** The folder read by the connector. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The workspace of the server (custom finding descriptions are written there). */
	@ClassRule
	public static TemporaryFolder workspace = new TemporaryFolder();

	/** The server. */
	private static MelnevoServiceTestServer server;

	/** Starts the server and the workers and waits until the file is analysed. */
	@BeforeClass
	public static void analyseProject() throws Exception {
		System.setProperty("user.dir", workspace.getRoot().getAbsolutePath());
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		server = MelnevoServiceTestServer.analyseProject(folder.getRoot());
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Calls the path as the administrator until the body contains the text (at most a minute). */
	private static String awaitBody(String path, String text) throws Exception {
		String body = "";
		for (int i = 0; i < 120 && !body.contains(text); i++) {
			Thread.sleep(500);
			body = server.call("GET", path, "admin:admin", null).body;
		}
		return body;
	}

	/** The search finds the file with highlighted snippets; bad paging is a bad request, bad syntax an error hit. */
	@Test
	public void testCodeSearch() throws Exception {
		String body = awaitBody("code-search?query=return", "src/A.java");
		assertTrue(body, body.contains("src/A.java") && body.contains("KEYWORD"));
		assertEquals(400, server.call("GET", "code-search?query=return&page=two", "admin:admin", null).status);
		body = server.call("GET", "code-search?query=%22return", "admin:admin", null).body;
		assertTrue(body, body.contains("Parsing of query failed!"));
	}

	/**
	 * The threshold of a metric at a path is found and its values span the time
	 * range; a negative number of future days is a bad request, an unknown
	 * threshold an error.
	 */
	@Test
	public void testMetricThresholdPath() throws Exception {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration("Limits", null);
		MetricThresholdGroup group = new MetricThresholdGroup("Size");
		MetricThreshold threshold = new MetricThreshold("LOC");
		threshold.setThresholdYellow(10.0);
		threshold.setThresholdRed(20.0);
		group.getMetricThresholdList().add(threshold);
		configuration.getMetricThresholdGroups().add(group);
		IndexUtils.getGlobalStorageSystemFromProvider(server.storage)
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null).setValue("Limits", configuration);

		Response path = server.call("GET",
				"p/p/metric-threshold-path-for-metric?configuration=Limits&metricName=LOC&path=src/A.java",
				"admin:admin", null);
		assertEquals(200, path.status);
		assertTrue(path.body, path.body.contains("\"yellow\":10.0") && path.body.contains("\"red\":20.0"));
		assertEquals("null", server.call("GET",
				"p/p/metric-threshold-path-for-metric?configuration=Limits&metricName=Other&path=src/A.java",
				"admin:admin", null).body);
		String byThreshold = "p/p/metric-threshold-path-for-threshold?configuration=Limits&thresholdGroupName=Size";
		assertEquals(200, server.call("GET", byThreshold + "&thresholdDisplayName=LOC", "admin:admin", null).status);
		assertEquals(400, server.call("GET", byThreshold + "&thresholdDisplayName=LOC&daysInFuture=-1", "admin:admin",
				null).status);
		assertEquals(500, server.call("GET", byThreshold + "&thresholdDisplayName=Other", "admin:admin", null).status);
	}

	/** The debug list names the dead store, created with its file and still alive. */
	@Test
	public void testDebugFindingsList() throws Exception {
		String csv = awaitBody("p/p/debug-findings-list.csv", "never read");
		assertTrue(csv, csv.startsWith("id;partition;category;group;birth;birth cause;death;death cause;location;"));
		assertTrue(csv, csv.contains(";created with file;null;still alive;src/A.java"));
	}

	/** Uploaded Roslyn rules are added to the profile with their level; unknown profiles are bad requests. */
	@Test
	public void testCustomRoslynFindings() throws Exception {
		ConfigRegistry.getInstance().addContributor(new AnalysisToolsContributor());
		Set<ELanguage> languages = EnumSet.of(ELanguage.CS);
		Set<EAnalysisTool> tools = EnumSet.of(EAnalysisTool.ROSLYN);
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(ELanguage.CS)) {
			if (tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		AnalysisProfile profile = new AnalysisProfile("Roslyn", languages, tools);
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(languages, tools);
		AnalysisProfileUtils.createQualityIndicators(profile, template);
		IndexUtils.openAnalysisProfileIndex(server.storage).setValue("Roslyn", profile);

		byte[] report = ("{\"version\": \"1.0\", \"runs\": [{\"rules\": {\"RC001\": {\"id\": \"RC001\", "
				+ "\"shortDescription\": \"Use braces\", \"fullDescription\": \"Blocks need braces.\", "
				+ "\"defaultLevel\": \"error\"}}}]}").getBytes(StandardCharsets.UTF_8);
		Response response = server.upload("POST", "custom-roslyn-findings?analysis-profile=Roslyn", "admin:admin",
				"report", "rules.json", report);
		assertEquals(200, response.status);
		AnalysisGroup group = AnalysisProfileUtils.getAnalysisGroup(
				IndexUtils.openAnalysisProfileIndex(server.storage).getValue("Roslyn"), "Roslyn Custom Analyzers");
		assertEquals("[RED]", group.getOptionNames().stream().map(group::getOptionValue).toList().toString());
		assertEquals(400, server.upload("POST", "custom-roslyn-findings?analysis-profile=None", "admin:admin",
				"report", "rules.json", report).status);
	}

	/** The perspective context lists the projects the user may see with their analysis state. */
	@Test
	public void testPerspectiveContext() throws Exception {
		String context = server.call("GET", "perspective-context", "admin:admin", null).body;
		assertTrue(context, context.contains("\"projects\":[\"p\"]") && context.contains("\"projectStates\":{\"p\""));
		context = server.call("GET", "perspective-context", "alice:key", null).body;
		assertTrue(context, context.contains("\"projects\":[]"));
	}
}
