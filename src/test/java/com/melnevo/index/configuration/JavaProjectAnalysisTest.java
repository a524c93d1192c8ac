package com.melnevo.index.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.google.gson.Gson;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analyses a project with a file-system connector on a folder of Java files with the analyses that
 * {@link AnalysisContributor} contributes, run by the scheduler and a worker as the server runs them.
 */
public class JavaProjectAnalysisTest {

	/** The folder read by the connector. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The workers find the dead store of the Java file (a dataflow finding), aggregate its metrics and
	 * track its methods for the test gap analysis.
	 */
	@Test
	public void testJavaProjectIsAnalysed() throws Exception {
		File source = new File(folder.getRoot(), "src/A.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), ("public class A {\n\tpublic int f(int x) {\n\t\tint y = x;\n"
				+ "\t\ty = 2;\n\t\treturn y;\n\t}\n}\n").getBytes(StandardCharsets.UTF_8));

		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
		ConfigRegistry.getInstance().addConnectorDescriptor(FileSystemRepositoryConnectorDescriptor.class);
		createProject(storage);

		new Worker(new InstanceConfiguration(OptionalInt.empty(), OptionalInt.empty(), "test", ""))
				.runEmbedded(new SpecificationLoader(), storage, lockProvider, messageBroker);
		new Scheduler().runEmbedded(new SpecificationLoader(), storage, lockProvider, messageBroker);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("p"));
		HistoryAccessOption head = HistoryAccessOption.readHead("default");
		List<IndexFinding> findings = new ArrayList<>();
		MetricDirectoryEntry metrics = null;
		for (int i = 0; i < 240 && (findings.isEmpty() || metrics == null); i++) {
			Thread.sleep(500);
			findings.clear();
			project.openIndex("findings", FindingsIndex.class, head).getAllFindings().extractSecondList()
					.forEach(findings::addAll);
			metrics = project.openIndex("metrics-dir", MetricDirectoryIndex.class, head).getValue("src/A.java");
		}
		assertEquals(1, findings.size());
		assertEquals("The value assigned to variable 'y' is never read", findings.get(0).getMessage());
		assertTrue(findings.get(0).getLocationString().startsWith("src/A.java:3"));
		assertNotNull(metrics);

		// test gap: the methods of the file are tracked
		List<AssociatedMethodInfo> methods = project.openIndex("tga-method-info", MethodInfoIndex.class, head)
				.getAssociatedMethodInfosForExactPath("src/A.java");
		assertEquals(1, methods.size());
		assertEquals("f", methods.get(0).getMethodName());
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
