package org.solmerio.engine.index.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Tests the creation of a project from its configuration: the analysis profile
 * selects the analyses of the registered contributors, whose indexes and
 * triggers end up in the project's storage.
 */
public class ProjectCreatorTest {

	/** Name of the global option of the test analysis. */
	private static final String CONTENT_OPTION = "Enable content";

	/**
	 * Name of the trigger of the test analysis (with a suffix: the registry is global, and other
	 * registered analyses may create a trigger of the same block).
	 */
	private static final String CONTENT_TRIGGER = "ContentIndexSynchronizer#test";

	/** Whether the test contributor is registered (the registry is global). */
	private static boolean contributorRegistered = false;

	/** The storage. */
	private IStorageSystemProvider storage;

	/** Creates the storage and registers the test contributor. */
	@Before
	public void setUp() throws Exception {
		storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		IndexUtils.getGlobalStorageSystemFromProvider(storage);
		synchronized (ProjectCreatorTest.class) {
			if (!contributorRegistered) {
				ConfigRegistry.getInstance().addContributor(new TestContributor());
				contributorRegistered = true;
			}
		}
	}

	/** A project gets the indexes and triggers of the analyses its profile enables. */
	@Test
	public void testCreateProject() throws Exception {
		createProject("p1", "true");

		assertNotNull(IndexUtils.openProjectIndex(storage).getValue("p1"));
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("p1"));
		assertTrue(project.hasIndex("content"));
		assertTrue(project.openProjectIndex(TriggerIndex.class, null).getAllEntries().extractFirstList()
				.contains(CONTENT_TRIGGER));
		ProjectConfiguration stored = project.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		assertEquals("profile", stored.getEmbeddedProfile().getName());
		assertEquals(ESchedulerCommand.RELOAD, IndexUtils.getGlobalPartition(storage)
				.openGlobalIndex(WorkerIndex.class, null).getSchedulerCommandAccess().read());
	}

	/** A disabled option leaves out its trigger; ids are unique; unknown options are rejected. */
	@Test
	public void testProfileOptionsAndErrors() throws Exception {
		createProject("p2", "false");
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.openStorageSystem("p2"));
		assertFalse(project.openProjectIndex(TriggerIndex.class, null).getAllEntries().extractFirstList()
				.contains(CONTENT_TRIGGER));

		assertCreationFails("p2", CONTENT_OPTION);
		assertCreationFails("p3", "Unknown option");
		assertCreationFails("invalid id", CONTENT_OPTION);
	}

	/** Asserts that creating the project with the given option fails. */
	private void assertCreationFails(String id, String optionName) throws Exception {
		try {
			createProject(id, optionName, "true");
			fail("Expected creation of " + id + " to fail");
		} catch (ProjectConfigurationException e) {
			// expected
		}
	}

	/** Creates a project whose profile sets the content option to the given value. */
	private void createProject(String id, String contentEnabled) throws Exception {
		createProject(id, CONTENT_OPTION, contentEnabled);
	}

	/** Creates a project whose profile sets the given global option. */
	private void createProject(String id, String optionName, String value) throws Exception {
		AnalysisProfile profile = new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA),
				EnumSet.noneOf(EAnalysisTool.class));
		profile.setOptionValue(optionName, value);
		ProjectConfiguration configuration = new ProjectConfiguration("Project " + id, id, null);
		configuration.setEmbeddedProfile(profile);
		new ProjectCreator(storage, new SpecificationLoader(), Optional.empty(),
				EInitializationReason.PROJECT_CREATION).createProject(configuration);
	}

	/** Contributes the test analysis. */
	private static class TestContributor extends AnalysisContributorBase {

		/** Constructor. */
		private TestContributor() {
			registerContributor(ContentConfiguration::new);
		}
	}

	/** Analysis creating the content index and, if enabled, the trigger filling it. */
	public static class ContentConfiguration extends AnalysisConfigurationBase {

		/** Whether the content trigger is created. */
		@AConfigExposed(name = CONTENT_OPTION, description = "Creates the content trigger.")
		private boolean contentEnabled = false;

		/** Constructor. */
		public ContentConfiguration() {
			autoExpose();
		}

		/** {@inheritDoc} */
		@Override
		public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
				Set<EAnalysisTool> tools) {
			template.registerConfiguration(this);
			template.registerGlobalOption(getOptionForField("contentEnabled"));
		}

		/** {@inheritDoc} */
		@Override
		public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
			proxy.createIndex("content", TokenElementIndex.class, EStorageOption.BRANCHED);
			if (contentEnabled) {
				proxy.createTrigger(new TriggerBuilder(ContentIndexSynchronizer.class, ETriggerConcurrency.PARALLEL),
						"test");
			}
		}
	}
}
