package com.melnevo.index.thresholds;

import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationCorridor;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationList;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/** Utilities for handling threshold configuration in Melnevo internal indexes */
public class ProjectThresholdConfigurationUtils {
	/**
	 * Returns a {@link MetricThresholdConfigurationCorridor} for the current
	 * commit and the given configuration.
	 *
	 * @param serviceInfo
	 *            a {@link IStorageInfo} that can be used for accessing the
	 *            current revision, e.g. inside an IncrementalIndexAdapter.
	 */
	public static MetricThresholdConfigurationCorridor getConfigurationCorridor(
			String thresholdConfigurationName, Date date, IStorageInfo serviceInfo)
					throws StorageException {
		return getConfigurationCorridor(thresholdConfigurationName, serviceInfo.getProjectName(), date,
				serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem());
	}

	/**
	 * Returns a {@link MetricThresholdConfigurationCorridor} for the current commit and the given configuration
	 */
	public static MetricThresholdConfigurationCorridor getConfigurationCorridor(String thresholdConfigurationName,
			String projectName, Date date, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// The project default becomes the corridor defined by the project's options. Any other
		// name becomes a corridor holding just that one configuration.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			return getDefaultConfigurationCorridorAtDate(projectName, date, projectStorageSystem, globalStorageSystem);
		}

		return createConfigurationCorridorFromConfigurationName(thresholdConfigurationName, date, projectName,
				projectStorageSystem, globalStorageSystem);
	}

	/**
	 * Creates a {@link MetricThresholdConfigurationCorridor} from the configuration with given name.
	 * Puts it on its own for evaluation at any time.
	 */
	private static MetricThresholdConfigurationCorridor createConfigurationCorridorFromConfigurationName(
			String thresholdConfigurationName, Date date, String projectName,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
				thresholdConfigurationName, projectName, projectStorageSystem, globalStorageSystem);

		// The single configuration is attached at the given date.
		return MetricThresholdConfigurationCorridor.createFromSingleConfiguration(thresholdConfiguration, date);
	}
	
	/**
     * Returns a {@link MetricThresholdConfigurationList} for the configuration
     * name and the current commit even if the configuration is a corridor.
     */
    public static MetricThresholdConfigurationList getThresholdConfigurationList(
            IStorageInfo storageInfo, String thresholdConfigurationName, Date date) throws StorageException {
        // Same split as getConfigurationCorridor, but returns the list instead of a corridor.
        if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
            return getDefaultThresholdConfigurationList(storageInfo.getProjectName(), date,
                    storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
        }

        MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(
                thresholdConfigurationName, storageInfo.getProjectName(),
                storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
        // A one-entry list whose only configuration starts at the given date.
        MetricThresholdConfigurationList list = new MetricThresholdConfigurationList();
        list.addEntry(thresholdConfiguration, date);
        return list;
    }
    

	/**
	 * Returns the default threshold configuration corridor list
	 */
	private static MetricThresholdConfigurationList getDefaultThresholdConfigurationList(String projectName, Date date,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {

		// Opened with a null history access option rather than one tied to a commit.
		ProjectOptionIndex projectOptionIndex = projectStorageSystem.openIndex("project-options",
				ProjectOptionIndex.class, null);

		ProjectThresholdConfigurationsOption option = ProjectOptionRegistry.getInstance().getOption(projectName,
				"threshold.configurations", null,
				ProjectThresholdConfigurationsOption.class, projectOptionIndex);

		// Fails when the project has no "threshold.configurations" option.
		CCSMAssert.isNotNull(option, "ConfigurationList does not exist");

		// An explicit time specification takes precedence over the default fallback.
		if (option.thresholdConfigurationsWithTimeSpecification != null) {
			// we have an explicit definition
			return MetricThresholdConfigurationList.createFromConfigurationsWithTimeSpecification(
					option.thresholdConfigurationsWithTimeSpecification, projectName,
					projectStorageSystem, globalStorageSystem);
		}

		// no explicit definition -> assume the melnevo default
		MetricThresholdConfigurationList metricThresholdConfigurationList = new MetricThresholdConfigurationList();
		// Loaded through the overload that passes a null date and forbids the corridor. If
		// "Melnevo Default" counted as the project default name, the assertion there would fail.
		metricThresholdConfigurationList.addEntry(loadThresholdConfiguration("Melnevo Default", true,
				projectName, projectStorageSystem, globalStorageSystem), date);
		return metricThresholdConfigurationList;
	}

	/**
	 * Returns the default threshold configuration corridor
	 */
	private static MetricThresholdConfigurationCorridor getDefaultConfigurationCorridorAtDate(String projectName,
			Date date, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {
		// The list is both built and evaluated at the same date.
		return getDefaultThresholdConfigurationList(projectName, date, projectStorageSystem, globalStorageSystem)
				.getConfigurationCorridor(date);
	}
	
	/**
	 * Loads a threshold configuration for a given configuration that is not the project default.
	 */
	private static MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(
			String thresholdConfigurationName,
			String projectName,
			SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Guards against recursion: the project default is resolved through its corridor instead.
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			throw new IllegalArgumentException("This method is for all configurations except the project default.");
		}

		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.loadThresholdConfiguration(thresholdConfigurationName, true, projectName,
						projectStorageSystem, globalStorageSystem);

		// A null result from loading is reported as a StorageException naming the configuration.
		if (thresholdConfiguration == null) {
			throw new StorageException("Threshold configuration with name " + thresholdConfigurationName + " not found");
		}
		return thresholdConfiguration;
	}


	/**
	 * Loads a threshold configuration by name. Built-in configurations are
	 * created with default values. Other configurations are loaded from the
	 * global index, including their base configurations if requested.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName, boolean loadBaseConfigurations, String projectName,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {
		// Date is null and the corridor is disallowed, so passing the project default name here
		// fails the assertion.
		return loadThresholdConfiguration(thresholdConfigurationName,
				loadBaseConfigurations, projectName,
				projectStorageSystem, globalStorageSystem,
				null, false);
	}

	/**
	 * Loads a threshold configuration by name at the date given by the
	 * history access option (today for head access). Built-in configurations
	 * are created with default values. Other configurations are loaded from
	 * the global index, including their base configurations if requested.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName, boolean loadBaseConfigurations,
			IStorageInfo storageInfo, HistoryAccessOption historyAccessOption,
			boolean allowLoadingConfigurationFromDefaultCorridor) throws StorageException {

		// Head access uses today without a time part. Any other access uses the option's
		// timestamp, e.g. a commit at noon gives that exact instant.
		Date date = DateUtils.getNowWithoutTime();
		if (!historyAccessOption.isReadHead()) {
			date = new Date(historyAccessOption.getTimestamp());
		}

		return loadThresholdConfiguration(thresholdConfigurationName,
				loadBaseConfigurations, storageInfo.getProjectName(),
				storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(),
				date, allowLoadingConfigurationFromDefaultCorridor);
	}

	/**
	 * Loads a threshold configuration by name. For the project default, the
	 * configuration valid at the given date is picked from the default
	 * corridor, if allowed. Built-in configurations are created with default
	 * values. Other configurations are loaded from the global index, including
	 * their base configurations if requested.
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(
			String thresholdConfigurationName, boolean loadBaseConfigurations, String projectName,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, Date date, boolean allowLoadingConfigurationFromDefaultCorridor) throws StorageException {
		if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
			// Callers must opt in explicitly, because the project default names a time-dependent
			// corridor rather than one configuration.
			CCSMAssert.isTrue(allowLoadingConfigurationFromDefaultCorridor, "Not allowed to pick a configuration from the corridor");
			// The whole default corridor is built and then reduced to the configuration valid at
			// the date.
			return getDefaultConfigurationCorridorAtDate(projectName, date, projectStorageSystem, globalStorageSystem).getConfigurationAtDate(date);
		} else if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			// Built-in configurations are derived from the project's metric directory schema, so
			// the same name can give different thresholds in different projects.
			MetricDirectorySchema schema = ResourceServiceBase
					.getMetricDirectorySchema(projectName, projectStorageSystem);

			return MetricThresholdConfigurationDefaults.createMelnevoDefaultConfiguration(schema,
					thresholdConfigurationName);
		} else {
			return loadNonBuiltInThresholdConfiguration(globalStorageSystem, thresholdConfigurationName, loadBaseConfigurations);
		}
	}

	/**
	 * Reads from the global "metric-threshold-configurations" index, so these configurations are
	 * shared across projects.
	 */
	private static MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(
			SchemaAwareStorageSystem globalStorageSystem, String thresholdConfigurationName,
			boolean loadBaseConfigurations) throws StorageException {

		MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem.openIndex(
				"metric-threshold-configurations", MetricThresholdConfigurationIndex.class,
				null);

		// Chooses whether base configurations are loaded together with the named one.
		if (loadBaseConfigurations) {
			return metricConfigurationIndex.getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
		} else {
			return metricConfigurationIndex.getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
		}
	}

	/**
	 * Evaluates a threshold for a configuration name.
	 *
	 * @param thresholdConfigurationName
	 *            can be a default config, built-in config name, or the name of
	 *            a 'real' (configurable) configuration.
	 * @param storageInfo
	 *            the {@link IStorageInfo} for accessing the global or the
	 *            current project stores. This will be based on the current
	 *            commit if called from an incremental index or another adapter
	 *            that provides revision specific information.
	 * @param thresholdGroupName
	 *            the threshold group in which the metric threshold is located
	 * @param thresholdDisplayName
	 *            the metric threshold's display name (case-sensitive). If an
	 *            incremental adapter is used, it is recommended to use a
	 *            constant to refer to the display name, at best where the
	 *            metric, rating, or finding is also implemented.
	 * @param evaluationDate
	 *            the date at which the corridor should be evaluated.
	 */
	public static Optional<EvaluatedMetricThreshold> evaluateThreshold(
			String thresholdConfigurationName, IStorageInfo storageInfo, String thresholdGroupName,
			String thresholdDisplayName, Date evaluationDate)
					throws MetricThresholdConfigurationException, StorageException {
		// The same date selects the corridor and evaluates the threshold within it.
		MetricThresholdConfigurationCorridor relevantThresholdCorridor = ProjectThresholdConfigurationUtils
				.getConfigurationCorridor(thresholdConfigurationName, evaluationDate, storageInfo);
		return relevantThresholdCorridor.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName, evaluationDate);
	}
}
