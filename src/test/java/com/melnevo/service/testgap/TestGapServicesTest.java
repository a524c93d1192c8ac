package com.melnevo.service.testgap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.OptionalInt;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;

import com.melnevo.service.BundleContext;

import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The test gap of an analysed project, as the server joins it: a project with a
 * file-system connector on a folder with one Java file is created through
 * {@code create-project} and analysed by the workers; with no coverage uploaded,
 * its one method is an untested addition to the test gap services.
 */
public class TestGapServicesTest {

	/** The folder read by the connector. */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** The server. */
	private static ServiceTestServer server;

	/** Starts the server and the workers and waits until the file is analysed. */
	@BeforeClass
	public static void analyseProject() throws Exception {
		File source = new File(folder.getRoot(), "src/A.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), ("public class A {\n\tpublic int f(int x) {\n\t\treturn x + 1;\n\t}\n}\n")
				.getBytes(StandardCharsets.UTF_8));

		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		server = new ServiceTestServer(storage, lockProvider, messageBroker);
		File bundleClasses = new File(BundleContext.class.getResource("BundleContext.class").toURI()).getParentFile();
		new BundleContext(new BundleInfo("com.melnevo.service", bundleClasses));
		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
		ConfigRegistry.getInstance().addConnectorDescriptor(FileSystemRepositoryConnectorDescriptor.class);
		createProject(storage);
		new Worker(new InstanceConfiguration(OptionalInt.empty(), OptionalInt.empty(), "test", ""))
				.runEmbedded(new SpecificationLoader(), storage, lockProvider, messageBroker);
		new Scheduler().runEmbedded(new SpecificationLoader(), storage, lockProvider, messageBroker);

		for (int i = 0; i < 240 && server.call("GET", "p/p/metrics/src/A.java", "admin:admin", null).status != 200; i++) {
			Thread.sleep(500);
		}
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * The method added since the baseline and never tested is one test gap of the file and of its
	 * folder; the baseline is required.
	 */
	@Test
	public void testTable() throws Exception {
		String table = call("tga-table/src?baseline=0").body;
		assertTrue(table, table.contains("\"relativePath\":\"A.java\""));
		assertTrue(table, table.contains("\"value\":1,\"figure\":\"NUMER_OF_TEST_GAPS\""));
		assertEquals(400, server.call("GET", "p/p/tga-table/src", "admin:admin", null).status);
	}

	/** The treemap of the project has the untested method as a leaf, with its region. */
	@Test
	public void testTreeMap() throws Exception {
		ServiceTestServer.Response treemap = call("tga-treemap/src?baseline=0&width=100&height=100");
		assertEquals(200, treemap.status);
		assertTrue(treemap.body, treemap.body.contains("\"stateCounter\":{\"UNTESTED_ADDITION\":1}"));
		assertTrue(treemap.body, treemap.body.contains(
				"\"uniformPath\":\"src/A.java\",\"methodName\":\"f\",\"state\":\"UNTESTED_ADDITION\",\"start\":18,\"end\":57"));
	}

	/** The trend starts at the baseline with no method and counts the untested addition after the analysis. */
	@Test
	public void testTrend() throws Exception {
		ServiceTestServer.Response trend = call("tga-trend/src?baseline=0");
		assertEquals(200, trend.status);
		assertTrue(trend.body, trend.body.startsWith("[{\"timestamp\":0,\"values\":[0,0,0,0]}"));
		assertTrue(trend.body, trend.body.endsWith("\"values\":[0,0,1,0]}]"));
	}

	/**
	 * The history of the method has its addition, by the commit that analysed the file; a region that
	 * is no method is a bad request.
	 */
	@Test
	public void testMethodHistory() throws Exception {
		ServiceTestServer.Response history = call("method-history/src/A.java?startOffset=18&endOffset=57");
		assertEquals(200, history.status);
		assertTrue(history.body, history.body.contains("\"methodName\":\"f\""));
		assertTrue(history.body, history.body.contains("\"methodChangeType\":\"ADDED\""));
		assertEquals(400, server.call("GET", "p/p/method-history/src/A.java?startOffset=0&endOffset=5", "admin:admin",
				null).status);
	}

	/** The test-wise coverage of a file that no test upload covers maps no line to tests. */
	@Test
	public void testTestwiseCoverage() throws Exception {
		ServiceTestServer.Response coverage = call("testwise-coverage/src/A.java");
		assertEquals(200, coverage.status);
		assertEquals("{}", coverage.body);
	}

	/** The share of the changed methods that are test gaps is the whole, as the one method is untested. */
	@Test
	public void testPercentage() throws Exception {
		assertEquals("1.0", call("tga-percentage/src?baseline=0").body);
	}

	/** The CSV download of the test gaps has its header and one row for the method. */
	@Test
	public void testCsv() throws Exception {
		assertEquals("Uniform Path;Method Name;Method Region;Test State\nsrc/A.java;f;[18-57];Untested addition\n",
				call("tga-csv/src?baseline=0").body);
	}

	/** Calls the project service path as the administrator once the test gap of the file is there. */
	private static ServiceTestServer.Response call(String path) throws Exception {
		for (int i = 0; i < 240 && !server.call("GET", "p/p/tga-table/src?baseline=0", "admin:admin", null).body
				.contains("UNTESTED_ADDITION\":1"); i++) {
			Thread.sleep(500);
		}
		return server.call("GET", "p/p/" + path, "admin:admin", null);
	}

	/**
	 * Stores a Java profile and creates the project "p" with a file-system
	 * connector on the folder through the {@code create-project} service.
	 */
	private static void createProject(IStorageSystemProvider storage) throws Exception {
		Set<ELanguage> languages = EnumSet.of(ELanguage.JAVA);
		Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(ELanguage.JAVA)) {
			if (tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		AnalysisProfile profile = new AnalysisProfile("Java", languages, tools);
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(languages, tools);
		AnalysisProfileUtils.createQualityIndicators(profile, template);
		AnalysisProfileUtils.createGlobalOptions(profile, template);
		IndexUtils.openAnalysisProfileIndex(storage).setValue(profile.getName(), profile);

		String configuration = "{\"name\": \"Project\", \"id\": \"p\", \"analysisProfileName\": \"Java\", "
				+ "\"connectors\": [{\"type\": \"File System\", \"options\": {\"Input directory\": \""
				+ folder.getRoot().getAbsolutePath().replace("\\", "/") + "\", \"Included file names\": \"**/*.java\"}}]}";
		ServiceTestServer.Response created = server.call("PUT", "create-project", "admin:admin", configuration);
		assertEquals(200, created.status);
		assertTrue(created.body, created.body.contains("success"));
	}
}
