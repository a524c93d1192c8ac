package org.solmerio.engine.index.configuration.indexes;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of available metric threshold configurations.
 */
@AIndex(name = MetricThresholdConfigurationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP })
public class MetricThresholdConfigurationIndex extends LastChangeTrackingValueIndexBase<MetricThresholdConfiguration>
	implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "metric-threshold-configurations";

	/** Creates a new instance using the given store. */
	public MetricThresholdConfigurationIndex(IStore store) {
		super(store);
	}

	/**
	 * This method SHOULD NOT be used in any service, as it does not make explicit whether base configurations are
	 * loaded into the returned {@link MetricThresholdConfiguration}.
	 *
	 * @see #loadBaseConfigurations(MetricThresholdConfiguration)
	 */
	@Override
	@Deprecated
	public MetricThresholdConfiguration getValue(String thresholdConfigurationName) throws StorageException {
		// Returns the stored configuration as is, with no guarantee about base links; callers
		// should use one of the two explicitly named methods below.
		return super.getValue(thresholdConfigurationName);
	}

	/**
	 * Returns the {@link MetricThresholdConfiguration} with the given name. Table base configurations are NOT added to
	 * the returned configuration.
	 */
	public MetricThresholdConfiguration getConfigurationWithoutLoadingBaseConfiguration(
			String thresholdConfigurationName) throws StorageException {
		return super.getValue(thresholdConfigurationName);
	}

	/**
	 * Returns the {@link MetricThresholdConfiguration} with the given name. Base configurations are added to the
	 * returned table. Base configurations are loaded recursively, meaning that base configuration, base configuration of
	 * base configuration etc. are added.
	 */
	public MetricThresholdConfiguration getConfigurationAndLoadBaseConfiguration(String thresholdConfigurationName)
			throws StorageException {
		MetricThresholdConfiguration configuration = super.getValue(thresholdConfigurationName);

		// An unknown name yields null rather than an exception, and only a found configuration
		// gets its base chain resolved.
		if (configuration != null) {
			loadBaseConfigurations(configuration);
		}

		return configuration;
	}

	/**
	 * Recursively loads all base configurations of the given {@link MetricThresholdConfiguration}
	 */
	public void loadBaseConfigurations(MetricThresholdConfiguration configuration) throws StorageException {
		MetricThresholdConfiguration currentConfiguration = configuration;
		// Stops at the first configuration without a base name or with a base already attached, so
		// a chain loaded earlier is not fetched again.
		while (currentConfiguration.hasBaseConfiguration() && !currentConfiguration.getBaseConfiguration().isPresent()) {
			MetricThresholdConfiguration baseConfiguration = getConfigurationWithoutLoadingBaseConfiguration(
					currentConfiguration.getBaseConfigurationName());

			// A dangling base name aborts with a StorageException; links already set on earlier
			// configurations in the chain remain set.
			if (baseConfiguration == null) {
				throw new StorageException("Base configuration (" + currentConfiguration.getBaseConfigurationName()
						+ ") of " + currentConfiguration.getName() + " does not exist.");
			}

			currentConfiguration.setBaseConfiguration(baseConfiguration);

			// Continue with the freshly loaded base so that its own base gets attached on the next
			// pass.
			currentConfiguration = baseConfiguration;
		}
	}

	/**
	 * We use the timestamp of the last modification to the index as the content hash
	 */
	public static String createContentHash(IStorageInfo storageInfo) throws StorageException {
		// The hash is the decimal string of the index's last change timestamp, or "-1" when the
		// index reports none, so any change to the index changes the hash.
		return String.valueOf(
				storageInfo.getGlobalStorageSystem().openGlobalIndex(MetricThresholdConfigurationIndex.class, null)
						.getLastChangeTimestamp().orElse(-1L));
	}

}
