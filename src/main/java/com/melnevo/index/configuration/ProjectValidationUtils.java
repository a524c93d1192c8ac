package com.melnevo.index.configuration;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.config.DatabaseConfiguration;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utilities for checking the consistency of project/analysis profile/... */
public class ProjectValidationUtils {

	/** The ID that is used for the test project. */
	public static final String DUMMY_PROJECT_ID = "test";

	/**
	 * A fake analysis profile used when validating the structure of the project. It contains all available
	 * languages.
	 */
	private static final AnalysisProfile DUMMY_ANALYSIS_PROFILE = new AnalysisProfile("test-profile",
			EnumSet.allOf(ELanguage.class), CollectionUtils.emptySet());

	/**
	 * Checks whether the given analysisProfile can successfully be built into a project.
	 *
	 * @throws InternalServiceException
	 *             in case the analysis profile is invalid.
	 */
	public static void validateAnalysisProfile(SpecificationLoader loader, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, InternalServiceException, IOException {
		// Only trigger compilation and configuration errors are wrapped together with the profile
		// name; StorageException and IOException reach the caller unchanged.
		try {
			createDummyProject(loader, analysisProfile, Optional.empty(), globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			throw new InternalServiceException("Analysis profile '" + analysisProfile.getName()
					+ "' is not consistent: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks whether the given metricThresholdConfiguration can successfully be built into a project.
	 *
	 * @throws InternalServiceException
	 *             in case the metric threshold configuration is invalid.
	 */
	public static void validateMetricThresholdConfiguration(SpecificationLoader loader,
			MetricThresholdConfiguration metricThresholdConfiguration, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, InternalServiceException, IOException {
		try {
			// Thresholds are checked against the profile that enables every language, so the
			// result does not depend on any real profile's language set.
			createDummyProject(loader, DUMMY_ANALYSIS_PROFILE, Optional.of(metricThresholdConfiguration),
					globalStorageSystem);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			throw new InternalServiceException("Metric thresholds '" + metricThresholdConfiguration.getName()
					+ "' is not consistent: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a temporary project with the given profile in a memory partitioned storage system. This can be used for
	 * validation (see {@link #validateAnalysisProfile(SpecificationLoader, AnalysisProfile, SchemaAwareStorageSystem)}
	 * or {@link #validateMetricThresholdConfiguration(SpecificationLoader,MetricThresholdConfiguration,
	 * SchemaAwareStorageSystem)}).
	 */
	public static IStorageSystemProvider createDummyProject(SpecificationLoader loader, AnalysisProfile analysisProfile,
			Optional<MetricThresholdConfiguration> metricThresholdConfiguration,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {
		// Each call builds a fresh in-memory provider, which is returned so the caller can inspect
		// the built project, for example through getDummyProjectPartition.
		IStorageSystemProvider dummyStorageSystem = DatabaseConfiguration.EDatabaseType.MEMORY
				.createStorageSystemProvider(null, null, null);
		// The copy happens before the project is built, so the dummy project sees the same
		// external findings groups and descriptions as the global storage. The source is only
		// read.
		copyExternalFindingsToIndex(dummyStorageSystem, globalStorageSystem);

		createDummyProject(dummyStorageSystem, loader, analysisProfile, metricThresholdConfiguration);
		return dummyStorageSystem;
	}

	/**
	 * Copies the external findings groups and descriptions from the given global storage system into the global
	 * storage system of the given provider.
	 *
	 * @see ExternalFindingsGroupDescriptionIndex
	 */
	private static void copyExternalFindingsToIndex(IStorageSystemProvider provider,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, IOException {

		SchemaAwareStorageSystem dummySchemaAwareStorageSystem = IndexUtils
				.getGlobalStorageSystemFromProvider(provider);

		ExternalFindingsGroupDescriptionIndex targetIndex = dummySchemaAwareStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);

		ExternalFindingsGroupDescriptionIndex sourceIndex = globalStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);

		// Groups are stored before descriptions. Both collections are taken whole from the source
		// index.
		targetIndex.storeGroups(sourceIndex.getGroups());
		targetIndex.storeDescriptions(sourceIndex.getDescriptions());
	}

	/**
	 * Creates a dummy project in the given storage system.
	 */
	private static void createDummyProject(IStorageSystemProvider dummyStorageSystem, SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {
		// Name and id are both "test", which is the partition getDummyProjectPartition opens.
		// Changing one requires changing the other.
		createDummyProjectUsingNameAndID(DUMMY_PROJECT_ID, DUMMY_PROJECT_ID, dummyStorageSystem, loader,
				analysisProfile, metricThresholdConfiguration);
	}

	/**
	 * Creates a dummy project in the given storage system with the right schema registries set up to validate the schema
	 * of the project itself.
	 */
	public static void createDummyProjectUsingNameAndID(String name, String id,
			IStorageSystemProvider dummyStorageSystem, SpecificationLoader loader,
			AnalysisProfile analysisProfile, Optional<MetricThresholdConfiguration> metricThresholdConfiguration)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {

		// save the global schema so that it validates correctly
		GlobalSchemaRegistry.getInstance().getSchema().save(dummyStorageSystem.openStorageSystem("__global__"));

		ProjectConfiguration projectConfiguration = new ProjectConfiguration(name, id, null);
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		// With an empty Optional no threshold configuration is set on the project.
		if(metricThresholdConfiguration.isPresent()) {
			projectConfiguration.setMetricThresholdConfiguration(metricThresholdConfiguration.get());
		}

		new ProjectCreator(dummyStorageSystem, loader, Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.OTHER)
						.createProject(projectConfiguration);
	}

	/** Returns the dummy schema aware storage system partition */
	public static SchemaAwareStorageSystem getDummyProjectPartition(IStorageSystemProvider dummyPartitionedStorageSystem)
			throws StorageException {
		// Matches only projects created with DUMMY_PROJECT_ID as their id. A project built through
		// createDummyProjectUsingNameAndID with another id lives in a different partition.
		return new SchemaAwareStorageSystem(dummyPartitionedStorageSystem.openStorageSystem(DUMMY_PROJECT_ID));
	}

	/**
	 * Loads the configuration of the given project, checks that connector identifiers are unique and that the
	 * connector descriptors can be loaded and validated.
	 */
	public static void validateConnectorsInProject(String projectName,
			IStorageSystemProvider rootStorageSystemProvider,
			ConfigurationInitializationContext context)
			throws StorageException, ProjectConfigurationException {

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectName,
				rootStorageSystemProvider);

		// Connectors without an identifier are never recorded, so any number of them may exist.
		// The first repeated identifier throws at once, and connectors checked before it have
		// already been loaded and validated.
		Set<String> identifiers = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			String identifier = connector.getIdentifier();
			if (identifier != null) {
				if (!identifiers.add(identifier)) {
					throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
				}
			}
			// Every connector is loaded and validated, including those without an identifier.
			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connector, context, projectName);
			ConnectorUtils.validateConnector(connectorDescriptor);
		}
	}
}
