package com.melnevo.service.findings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;

import com.google.gson.Gson;
import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.BundleContext;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The findings and metrics services of a project answer from its analysis, as
 * the server joins them: a project with a file-system connector on a folder
 * with one Java file is analysed by the workers, then read through HTTP.
 */
public class ElementFindingsServiceTest {

	/** The folder read by the connector. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The dead store of the file is listed by {@code findings/}, its metrics by {@code metrics}. */
	@Test
	public void testFindingsAndMetricsOfAnalysedFile() throws Exception {
		File source = new File(folder.getRoot(), "src/A.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), ("public class A {\n\tpublic int f(int x) {\n\t\tint y = x;\n"
				+ "\t\ty = 2;\n\t\treturn y;\n\t}\n}\n").getBytes(StandardCharsets.UTF_8));

		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		ServiceTestServer server = new ServiceTestServer(storage, lockProvider, messageBroker);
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

		try {
			String findings = "";
			ServiceTestServer.Response metrics = null;
			for (int i = 0; i < 240 && (!findings.contains("never read") || metrics.status != 200); i++) {
				Thread.sleep(500);
				findings = server.call("GET", "p/p/findings/src/A.java", "admin:admin", null).body;
				metrics = server.call("GET", "p/p/metrics/src/A.java", "admin:admin", null);
			}
			assertTrue(findings, findings.contains("The value assigned to variable 'y' is never read"));
			assertEquals(200, metrics.status);
			assertTrue(metrics.body, metrics.body.contains("src/A.java"));
			assertEquals(401, server.call("GET", "p/p/findings/src/A.java", "alice:key", null).status);
		} finally {
			server.stop();
		}
	}

	/** Creates the project "p" with a Java profile of the default tools and a file-system connector on the folder. */
	private void createProject(IStorageSystemProvider storage) throws Exception {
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

		ProjectConfiguration configuration = new Gson().fromJson("{name: 'Project', id: 'p', connectors: [{type: "
				+ "'File System', options: {'Input directory': '" + folder.getRoot().getAbsolutePath().replace("\\", "/")
				+ "', 'Included file names': '**/*.java'}}]}", ProjectConfiguration.class);
		configuration.setEmbeddedProfile(profile);
		new ProjectCreator(storage, new SpecificationLoader(), Optional.empty(), EInitializationReason.PROJECT_CREATION)
				.createProject(configuration);
	}
}
