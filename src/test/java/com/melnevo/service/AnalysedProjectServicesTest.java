package com.melnevo.service;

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

import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The resource services of a project answer from its analysis, as the server
 * joins them: a project with a file-system connector on a folder with one Java
 * file is created through {@code create-project}, analysed by the workers,
 * then read through HTTP.
 */
public class AnalysedProjectServicesTest {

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
		Files.write(source.toPath(), ("public class A {\n\tpublic int f(int x) {\n\t\tint y = x;\n"
				+ "\t\ty = 2;\n\t\treturn y;\n\t}\n}\n").getBytes(StandardCharsets.UTF_8));

		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		server = new ServiceTestServer(storage, lockProvider, messageBroker);
		File bundleClasses = new File(BundleContext.class.getResource("BundleContext.class").toURI()).getParentFile();
		new BundleContext(new BundleInfo("com.melnevo.service", bundleClasses));
		// registered once per process, as the index bundle does (another test may have done it)
		if (ConfigRegistry.getInstance().createAllDescriptors().stream()
				.noneMatch(FileSystemRepositoryConnectorDescriptor.class::isInstance)) {
			ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
			ConfigRegistry.getInstance().addConnectorDescriptor(FileSystemRepositoryConnectorDescriptor.class);
		}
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

	/** The dead store of the file is listed by {@code findings/}; a user without roles is refused. */
	@Test
	public void testFindings() throws Exception {
		String findings = "";
		for (int i = 0; i < 240 && !findings.contains("never read"); i++) {
			Thread.sleep(500);
			findings = server.call("GET", "p/p/findings/src/A.java", "admin:admin", null).body;
		}
		assertTrue(findings, findings.contains("The value assigned to variable 'y' is never read"));
		assertEquals(401, server.call("GET", "p/p/findings/src/A.java", "alice:key", null).status);
	}

	/** The metrics of the file are read by {@code metrics}; unknown paths are bad requests. */
	@Test
	public void testMetrics() throws Exception {
		ServiceTestServer.Response metrics = server.call("GET", "p/p/metrics/src/A.java", "admin:admin", null);
		assertEquals(200, metrics.status);
		assertTrue(metrics.body, metrics.body.contains("src/A.java"));
		assertEquals(400, server.call("GET", "p/p/metrics/src/B.java", "admin:admin", null).status);
	}

	/** The metric history of the file has an entry, as JSON and as CSV with one column per metric. */
	@Test
	public void testMetricHistory() throws Exception {
		ServiceTestServer.Response history = server.call("GET", "p/p/metric-history/src/A.java", "admin:admin", null);
		assertEquals(200, history.status);
		assertTrue(history.body, history.body.contains("timestamp"));
		ServiceTestServer.Response csv = server.call("GET", "p/p/metric-history-csv/src/A.java", "admin:admin", null);
		assertEquals(200, csv.status);
		assertTrue(csv.body, csv.body.startsWith("timestamp;") && csv.body.split("\n").length >= 2);
	}

	/**
	 * Stores a Java profile of the default tools and creates the project "p" with a file-system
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
