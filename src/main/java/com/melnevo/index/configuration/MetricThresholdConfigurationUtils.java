/*
 * Imports metric threshold configurations from uploaded XML and checks their chain of base
 * configurations. createMetricThresholdConfiguration parses the bytes against the current format
 * version, optionally validates the result against the same index, and stores it under its name.
 * Validation walks the base names one by one through the index and fails on a repeated name or a
 * missing entry.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/** Utility methods for importing and validating {@link MetricThresholdConfiguration}s. */
public class MetricThresholdConfigurationUtils {

	/**
	 * Unmarshalls an uploaded {@link MetricThresholdConfiguration}, optionally validates it and adds it to the given
	 * index, replacing a stored configuration of the same name.
	 */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
			MetricThresholdConfigurationIndex index, SpecificationLoader specificationLoader, String projectName,
			boolean validate, SchemaAwareStorageSystem globalStorageSystem) throws ServiceException {
		// Parsing sits before the try block, so only validation and storage errors are turned into
		// an InternalServiceException below.
		MetricThresholdConfiguration configuration = MelnevoVersionContainer.fromXml(data,
				MetricThresholdConfiguration.class, EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				"threshold configuration");
		try {
			if (validate) {
				// Validation runs before the store, so a configuration with a broken base chain is
				// never written to the index.
				validateMetricThresholdConfiguration(configuration, specificationLoader, index, globalStorageSystem);
			}
			index.setValue(configuration.getName(), configuration);
			return configuration;
		} catch (StorageException | MetricThresholdConfigurationException e) {
			throw new InternalServiceException(
					"Could not create threshold configuration " + configuration.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Checks that the chain of base configurations of the given configuration exists in the index and contains no
	 * cycle.
	 */
	public static void validateMetricThresholdConfiguration(MetricThresholdConfiguration configuration,
			SpecificationLoader specificationLoader, MetricThresholdConfigurationIndex index,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException, MetricThresholdConfigurationException {
		// The starting name is seeded so that a chain leading back to it counts as a cycle. A
		// configuration that names itself as its base fails on the first step.
		Set<String> seenNames = new HashSet<>();
		seenNames.add(configuration.getName());
		MetricThresholdConfiguration current = configuration;
		while (current.hasBaseConfiguration()) {
			String baseName = current.getBaseConfigurationName();
			// Set.add returns false for a name already seen. Example: A has base B and B has base
			// A; B is added, then A is rejected, and the error reports the cycle at A.
			if (!seenNames.add(baseName)) {
				throw new MetricThresholdConfigurationException("Threshold configuration " + configuration.getName()
						+ " has a cycle in its base configurations at " + baseName);
			}
			current = index.getValue(baseName);
			// A null lookup means the named base is not in the index. Every pass either adds a new
			// name or throws, so the walk ends after at most as many steps as the index holds
			// configurations.
			if (current == null) {
				throw new MetricThresholdConfigurationException(
						"Base configuration " + baseName + " of " + configuration.getName() + " does not exist");
			}
		}
	}
}
