package com.melnevo.index.configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import com.google.gson.Gson;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The set-up of the tests that analyse a project of Java files with a
 * file-system connector, as the server analyses it: the analyses and the
 * connector registered as the index bundle registers them, a Java profile of
 * the default tools, the workers.
 */
public class AnalysisTestUtils {

	/** A Java class whose method assigns a value that is never read (line 3), a dataflow finding. */
	public static final String DEAD_STORE_CLASS = "public class A {\n\tpublic int f(int x) {\n\t\tint y = x;\n"
			+ "\t\ty = 2;\n\t\treturn y;\n\t}\n}\n";

	/** Writes the content to the path (relative to the folder, parent folders created). */
	public static void writeFile(File folder, String path, String content) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Registers the analyses of {@link AnalysisContributor} and the file-system
	 * connector once per process, as the index bundle does (another test may have
	 * done it).
	 */
	public static void registerAnalyses() {
		if (ConfigRegistry.getInstance().createAllDescriptors().stream()
				.noneMatch(FileSystemRepositoryConnectorDescriptor.class::isInstance)) {
			ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
			ConfigRegistry.getInstance().addConnectorDescriptor(FileSystemRepositoryConnectorDescriptor.class);
		}
	}

	/**
	 * The Java profile of the tools enabled by default, as
	 * {@link AnalysisProfileUtils#createDefaultAnalysisProfiles} creates it (the
	 * analyses must be registered).
	 */
	public static AnalysisProfile createJavaProfile(String name) throws Exception {
		return createProfile(name, ELanguage.JAVA);
	}

	/** The profile of the language with the tools enabled by default, as {@link #createJavaProfile} creates it. */
	public static AnalysisProfile createProfile(String name, ELanguage language) throws Exception {
		Set<ELanguage> languages = EnumSet.of(language);
		Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(language)) {
			if (tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		AnalysisProfile profile = new AnalysisProfile(name, languages, tools);
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(languages, tools);
		AnalysisProfileUtils.createQualityIndicators(profile, template);
		AnalysisProfileUtils.createGlobalOptions(profile, template);
		return profile;
	}

	/**
	 * The configuration (JSON) of the project "p" with the profile and a
	 * file-system connector on the Java files of the folder.
	 */
	public static String projectJson(File folder, String profileName) {
		return projectJson(folder, profileName, "**/*.java");
	}

	/** The configuration (JSON) of the project "p" with the profile and a file-system connector on the included files. */
	private static String projectJson(File folder, String profileName, String includedFileNames) {
		return "{\"name\": \"Project\", \"id\": \"p\", \"analysisProfileName\": \"" + profileName
				+ "\", \"connectors\": [{\"type\": \"File System\", \"options\": {\"Input directory\": \""
				+ folder.getAbsolutePath().replace("\\", "/") + "\", \"Included file names\": \"" + includedFileNames
				+ "\"}}]}";
	}

	/** Starts a worker and the scheduler in this process, as the server runs them. */
	public static void startWorkers(IStorageSystemProvider storage, LocalLockProvider lockProvider,
			LocalMessageBroker messageBroker) throws Exception {
		new Worker(new InstanceConfiguration(OptionalInt.empty(), OptionalInt.empty(), "test", ""))
				.runEmbedded(new SpecificationLoader(), storage, lockProvider, messageBroker);
		new Scheduler().runEmbedded(new SpecificationLoader(), storage, lockProvider, messageBroker);
	}

	/**
	 * Creates the project "p" with a Java profile on the Java files of the folder in a new in-memory storage and
	 * starts a worker and the scheduler on it; returns the project's storage system.
	 */
	public static SchemaAwareStorageSystem analyseJavaProject(File folder) throws Exception {
		return analyseProject(folder, ELanguage.JAVA, "**/*.java");
	}

	/** Like {@link #analyseJavaProject(File)} with the given profile (the analyses must be registered). */
	public static SchemaAwareStorageSystem analyseJavaProject(File folder, AnalysisProfile profile) throws Exception {
		return analyseProject(folder, profile, "**/*.java");
	}

	/**
	 * Creates the project "p" with the profile of the language on the files of the folder that the pattern includes,
	 * as {@link #analyseJavaProject} does for Java; returns the project's storage system.
	 */
	public static SchemaAwareStorageSystem analyseProject(File folder, ELanguage language, String includedFileNames)
			throws Exception {
		registerAnalyses();
		return analyseProject(folder, createProfile(language.getReadableName(), language), includedFileNames);
	}

	/** Creates the project "p" with the given profile on the files of the folder that the pattern includes. */
	private static SchemaAwareStorageSystem analyseProject(File folder, AnalysisProfile profile,
			String includedFileNames) throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		ProjectConfiguration configuration = new Gson().fromJson(
				projectJson(folder, profile.getName(), includedFileNames), ProjectConfiguration.class);
		configuration.setEmbeddedProfile(profile);
		new ProjectCreator(storage, new SpecificationLoader(), Optional.empty(), EInitializationReason.PROJECT_CREATION)
				.createProject(configuration);
		startWorkers(storage, lockProvider, messageBroker);
		return new SchemaAwareStorageSystem(storage.openStorageSystem("p"));
	}
}
