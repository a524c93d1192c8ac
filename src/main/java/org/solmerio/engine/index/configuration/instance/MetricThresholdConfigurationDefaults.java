package org.solmerio.engine.index.configuration.instance;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** The built-in metric threshold configurations. */
public class MetricThresholdConfigurationDefaults {

	/** Name of the configuration that selects each project's own default. */
	public static final String PROJECT_DEFAULT_CONFIGURATION = "Project Default";

	/** Name of the built-in configuration derived from the project's metric schema. */
	public static final String MELNEVO_DEFAULT_CONFIGURATION = "Melnevo Default";

	/** Name of the group of the built-in configuration. */
	private static final String DEFAULT_GROUP = "Metrics";

	/** Returns whether the name selects the project's default configuration. */
	public static boolean isProjectDefaultConfiguration(String name) {
		return PROJECT_DEFAULT_CONFIGURATION.equals(name);
	}

	/** Returns whether the name denotes a built-in configuration. */
	public static boolean isBuiltInThresholdConfiguration(String name) {
		return MELNEVO_DEFAULT_CONFIGURATION.equals(name);
	}

	/**
	 * Creates the built-in configuration of the given name: one threshold without
	 * limits for every visible metric of the schema.
	 */
	public static MetricThresholdConfiguration createMelnevoDefaultConfiguration(
			MetricDirectorySchema schema, String name) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(name, null);
		MetricThresholdGroup group = new MetricThresholdGroup(DEFAULT_GROUP);
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			if (!entry.getProperties().contains(EMetricProperty.HIDDEN)) {
				group.getMetricThresholdList().add(new MetricThreshold(entry.getName()));
			}
		}
		configuration.getMetricThresholdGroups().add(group);
		return configuration;
	}
}
