package com.melnevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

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
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.service.ServiceTestServer.Response;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The code search, threshold path, metric badge and treemap, findings summary
 * and list, Roslyn rule upload and perspective context services, through HTTP
 * on an analysed project.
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
		AnalysisTestUtils.writeFile(folder.getRoot(), "src/B.java",
				"public class B {\n\tpublic int total(int amount) {\n\t\treturn amount;\n\t}\n}\n");
		ConfigRegistry.getInstance().addContributor(new AnalysisToolsContributor());
		server = MelnevoServiceTestServer.analyseProject(folder.getRoot());
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Calls the path as the administrator until the body contains the text (at most two minutes). */
	private static String awaitBody(String path, String text) throws Exception {
		String body = "";
		for (int i = 0; i < 240 && !body.contains(text); i++) {
			Thread.sleep(500);
			body = server.call("GET", path, "admin:admin", null).body;
		}
		return body;
	}

	/** The search finds the file with highlighted snippets; bad paging is a bad request, bad syntax an error hit. */
	@Test
	public void testCodeSearch() throws Exception {
		String body = awaitBody("code-search?query=amount", "src/B.java");
		assertTrue(body, body.contains("src/B.java") && body.contains("KEYWORD"));
		assertTrue(body, body.contains("return amount;\\n\\t}\\n}\\n\""));
		assertEquals(400, server.call("GET", "code-search?query=amount&page=two", "admin:admin", null).status);
		body = server.call("GET", "code-search?query=%22amount", "admin:admin", null).body;
		assertTrue(body, body.contains("Parsing of query failed!"));
	}

	/** Stores a configuration with one threshold of the metric LOC (and one for the sub-path if given). */
	private static void storeThresholds(String name, double yellow, String subPath, double subPathYellow)
			throws Exception {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(name, null);
		MetricThresholdGroup group = new MetricThresholdGroup("Size");
		group.getMetricThresholdList().add(createThreshold(null, yellow));
		if (subPath != null) {
			group.getMetricThresholdList().add(createThreshold(subPath, subPathYellow));
		}
		configuration.getMetricThresholdGroups().add(group);
		IndexUtils.getGlobalStorageSystemFromProvider(server.storage)
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null).setValue(name, configuration);
	}

	/** Creates a threshold of the metric LOC (red at twice yellow), named after its sub-path if it has one. */
	private static MetricThreshold createThreshold(String subPath, double yellow) {
		MetricThreshold threshold = new MetricThreshold("LOC");
		if (subPath != null) {
			threshold.setSubPath(subPath);
			threshold.setCustomName("LOC in " + subPath);
		}
		threshold.setThresholdYellow(yellow);
		threshold.setThresholdRed(2 * yellow);
		return threshold;
	}

	/**
	 * The threshold of a metric at a path is the one of the longest sub-path
	 * holding the path and its values span the time range; a negative number of
	 * future days is a bad request, an unknown threshold an error.
	 */
	@Test
	public void testMetricThresholdPath() throws Exception {
		storeThresholds("Limits", 10, "src", 5);
		String forMetric = "p/p/metric-threshold-path-for-metric?configuration=Limits&metricName=";
		Response path = server.call("GET", forMetric + "LOC&path=src/A.java", "admin:admin", null);
		assertEquals(200, path.status);
		assertTrue(path.body, path.body.contains("\"yellow\":5.0") && path.body.contains("\"red\":10.0"));
		path = server.call("GET", forMetric + "LOC&path=lib/C.java", "admin:admin", null);
		assertTrue(path.body, path.body.contains("\"yellow\":10.0") && !path.body.contains("\"yellow\":5.0"));
		assertEquals("null", server.call("GET", forMetric + "Other&path=src/A.java", "admin:admin", null).body);
		String byThreshold = "p/p/metric-threshold-path-for-threshold?configuration=Limits&thresholdGroupName=Size";
		assertEquals(200, server.call("GET", byThreshold + "&thresholdDisplayName=LOC", "admin:admin", null).status);
		assertEquals(400, server.call("GET", byThreshold + "&thresholdDisplayName=LOC&daysInFuture=-1", "admin:admin",
				null).status);
		assertEquals(500, server.call("GET", byThreshold + "&thresholdDisplayName=Other", "admin:admin", null).status);
	}

	/**
	 * With the project's dated configurations, the course of the project default
	 * steps to the values of the configuration that applies from a day ahead on.
	 */
	@Test
	public void testMetricThresholdPathAcrossConfigurations() throws Exception {
		storeThresholds("Loose", 10, null, 0);
		storeThresholds("Strict", 1, null, 0);
		ProjectThresholdConfigurationsOption option = new ProjectThresholdConfigurationsOption();
		option.thresholdConfigurationsWithTimeSpecification = "Loose\nStrict@"
				+ (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
		ProjectOptionRegistry.getInstance().putOption(null, "threshold.configurations", null, option,
				IndexUtils.openProjectStorageSystem(server.storage, "p").openProjectIndex(ProjectOptionIndex.class, null));

		String course = server.call("GET", "p/p/metric-threshold-path-for-threshold?configuration=Project%20Default"
				+ "&thresholdGroupName=Size&thresholdDisplayName=LOC&daysInFuture=2", "admin:admin", null).body;
		assertEquals(course, 3, course.split("\"date\"").length - 1);
		assertTrue(course, course.indexOf("\"yellow\":10.0") < course.indexOf("\"yellow\":1.0,"));
	}

	/** A configuration stored as JSON that gives a threshold only its name and values rates the metric by it. */
	@Test
	public void testMetricAssessmentWithConfigurationFromJson() throws Exception {
		assertEquals(200, server.call("PUT", "metric-threshold-configurations/Json", "admin:admin", "{\"name\": \"Json\", "
				+ "\"metricThresholdGroups\": [{\"name\": \"Size\", \"metricThresholdList\": [{\"name\": "
				+ "\"Lines of Code\", \"thresholdYellow\": 1, \"thresholdRed\": 2}]}]}").status);
		Response assessment = server.call("GET", "p/p/metric-assessment/src?configurationName=Json", "admin:admin",
				null);
		assertEquals(assessment.body, 200, assessment.status);
		assertTrue(assessment.body, assessment.body.contains("\"rating\":\"RED\""));
	}

	/** The findings treemap of a directory holds its files as children, with their own fields. */
	@Test
	public void testFindingsTreeMap() throws Exception {
		String treemap = awaitBody("p/p/findings-treemap/src", "\"affectedUniformPaths\":[\"src/A.java\"]");
		assertTrue(treemap, treemap.contains("\"affectedUniformPaths\":[\"src/A.java\"]"));
		assertTrue(treemap, treemap.contains("\"uniformPath\":\"src/A.java\""));
	}

	/** The findings summary of a directory counts the dead store of its file by category and group. */
	@Test
	public void testFindingsSummary() throws Exception {
		String summary = awaitBody("p/p/findings-summary/src", "Dataflow");
		assertTrue(summary, summary.contains("\"count\":1"));
	}

	/** The debug list names the dead store, created with its file and still alive. */
	@Test
	public void testDebugFindingsList() throws Exception {
		String csv = awaitBody("p/p/debug-findings-list.csv", "never read");
		assertTrue(csv, csv.startsWith("id;partition;category;group;birth;birth cause;death;death cause;location;"));
		assertTrue(csv, csv.contains(";created with file;null;still alive;src/A.java"));
	}

	/**
	 * A change of a file in a live project removes the finding it fixes and adds
	 * the one it introduces: both causes are the change of the affected file.
	 */
	@Test
	public void testDebugFindingsListOfChangedFile() throws Exception {
		File projectFolder = folder.newFolder("n");
		AnalysisTestUtils.writeFile(projectFolder, "src/C.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		String project = AnalysisTestUtils.projectJson(projectFolder, "Java").replace("\"id\": \"p\"", "\"id\": \"n\"")
				.replace("\"Included file names\"", "\"Polling interval\": \"1\", \"Included file names\"");
		assertEquals(200, server.call("PUT", "create-project", "admin:admin", project).status);
		AnalysisProgressIndex progress = IndexUtils.openProjectStorageSystem(server.storage, "n")
				.openIndex("analysis-progress", AnalysisProgressIndex.class, null);
		for (int i = 0; i < 240 && progress.getAnalysisState() != EAnalysisState.LIVE_ANALYSIS; i++) {
			Thread.sleep(500);
		}

		AnalysisTestUtils.writeFile(projectFolder, "src/C.java", AnalysisTestUtils.DEAD_STORE_CLASS.replace('y', 'z'));
		String csv = awaitBody("p/n/debug-findings-list.csv", "change to affected file");
		assertTrue(csv, csv.contains(";created with file;") && csv.contains(";change to affected file;src/C.java"));
		assertTrue(csv, csv.contains(";change in affected file;null;still alive;src/C.java"));
	}

	/** The badge of a file shows the metric of the file's own row of the metric table; two metrics are a bad request. */
	@Test
	public void testMetricBadge() throws Exception {
		storeThresholds("Limits", 10, "src", 5);
		Response badge = server.call("GET", "p/p/metric-badge.svg/src/A.java?configurationName=Limits&metrics=loc",
				"admin:admin", null);
		assertEquals(200, badge.status);
		assertTrue(badge.body, badge.body.startsWith("<svg"));
		assertEquals(400, server.call("GET", "p/p/metric-badge.svg/src/A.java?configurationName=Limits&metrics=loc"
				+ "&metrics=elements", "admin:admin", null).status);
	}

	/** Uploaded Roslyn rules are added to the profile with their level; unknown profiles are bad requests. */
	@Test
	public void testCustomRoslynFindings() throws Exception {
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

	/**
	 * Custom external metrics enabled in the profile of a project reach it: a metric sent again replaces its
	 * description, the metric update of the project adds them to its schema, and values uploaded in a session show
	 * for the files and summed for their folder.
	 */
	@Test
	public void testCustomExternalMetrics() throws Exception {
		String metric = "{\"metricId\": \"ID\", \"analysisGroup\": \"External\", \"metricDirectoryEntry\": "
				+ "{\"metricId\": \"ID\", \"name\": \"ID\", \"aggregation\": \"SUM\", \"valueType\": \"NUMERIC\", \"properties\": []}}";
		assertEquals(200, server.call("PUT", "external-metric", "admin:admin",
				"[" + metric.replace("ID", "bugs").replace("SUM", "UNION") + "]").status);
		assertEquals(200, server.call("PUT", "external-metric", "admin:admin",
				"[" + metric.replace("ID", "bugs") + ", " + metric.replace("ID", "score") + "]").status);
		String stored = server.call("GET", "external-metric", "admin:admin", null).body;
		assertTrue(stored, stored.contains("\"bugs\"") && !stored.contains("UNION"));
		Set<ELanguage> languages = EnumSet.of(ELanguage.JAVA);
		Set<EAnalysisTool> tools = EnumSet.of(EAnalysisTool.MELNEVO, EAnalysisTool.CUSTOM_METRICS);
		AnalysisProfile profile = new AnalysisProfile("Custom", languages, tools);
		AnalysisProfileUtils.createQualityIndicators(profile,
				ConfigRegistry.getInstance().createConfigurationTemplate(languages, tools));
		IndexUtils.openAnalysisProfileIndex(server.storage).setValue("Custom", profile);
		File projectFolder = folder.newFolder("m");
		AnalysisTestUtils.writeFile(projectFolder, "src/A.java", AnalysisTestUtils.DEAD_STORE_CLASS);
		AnalysisTestUtils.writeFile(projectFolder, "src/B.java", "public class B {\n}\n");
		String project = AnalysisTestUtils.projectJson(projectFolder, "Custom").replace("\"id\": \"p\"", "\"id\": \"m\"");
		assertEquals(200, server.call("PUT", "create-project", "admin:admin", project).status);
		awaitBody("p/m/metrics/src", "B.java");

		assertEquals(200, server.call("GET", "p/m/update-metrics-in-project", "admin:admin", null).status);
		String session = server.call("GET", "p/m/add-external-metrics?partition=x&message=m", "admin:admin", null).body;
		assertEquals(200, server.call("PUT", "p/m/add-external-metrics/" + session, "admin:admin",
				"[{\"path\": \"src/A.java\", \"metrics\": {\"bugs\": 1, \"score\": 10}}, "
						+ "{\"path\": \"src/B.java\", \"metrics\": {\"bugs\": 2, \"score\": 20}}]").status);
		assertEquals(200, server.call("POST", "p/m/add-external-metrics/" + session, "admin:admin", null).status);
		String metrics = awaitBody("p/m/metrics/src", "30.0");
		assertTrue(metrics, metrics.matches("(?s).*(,3\\.0,30\\.0|,30\\.0,3\\.0)\\],\"childMetrics.*"));
		assertTrue(metrics, metrics.matches("(?s).*\"src/A\\.java\":\\[.*(,1\\.0,10\\.0|,10\\.0,1\\.0)\\].*"));
	}
}
