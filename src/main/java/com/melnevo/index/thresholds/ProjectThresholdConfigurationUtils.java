/*
 * Resolves metric threshold configurations for a project by name and evaluates thresholds against
 * them. A configuration can come back on its own, as an interval valid at a date, or as a dated
 * list. Names that count as the project default go through the project option
 * "threshold.configurations": its time-specified configurations are used when present, otherwise a
 * single "Melnevo Default" entry. Built-in names are created from the project's metric directory
 * schema, and all other names are read from the global MetricThresholdConfigurationIndex.
 * Overloads taking IStorageInfo only unpack the project name and the project and global storage
 * systems, then delegate to the explicit-argument variants.
 */
package com.melnevo.index.thresholds;

import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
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

/** Utility class for threshold configurations on project level. */
public class ProjectThresholdConfigurationUtils {

    /**
     * Unpacks the project name and both storage systems from serviceInfo and delegates; the date
     * moves from second to third position in the delegate's parameter list.
     */
    public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
                                                                                Date date, IStorageInfo serviceInfo)
            throws StorageException {
        return getConfigurationInterval(thresholdConfigurationName, serviceInfo.getProjectName(), date,
                serviceInfo.getProjectStorageSystem(), serviceInfo.getGlobalStorageSystem());
    }

    /**
     * @param thresholdConfigurationName the threshold configuration for which to load the configurations
     * @param date                       the date for which the configurations will be loaded.
     * @param projectStorageSystem       the storage system for the project
     * @return the configuration interval that is valid at the given date.
     */
    public static MetricThresholdConfigurationInterval getConfigurationInterval(String thresholdConfigurationName,
                                                                                String projectName, Date date,
                                                                                SchemaAwareStorageSystem projectStorageSystem,
                                                                                SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
        // For a project default name, the interval is picked from the dated list built from the
        // project option, so the result depends on date. Any other name yields an interval built
        // from exactly one configuration.
        if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
            return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem, globalStorageSystem);
        }
        return createConfigurationIntervalFromConfigurationName(
                thresholdConfigurationName, date, projectName, projectStorageSystem, globalStorageSystem
        );
    }

    /**
     * Loads the named configuration together with its base configurations, then wraps it into an
     * interval for date. An unknown name surfaces as a StorageException from the loader, not as a
     * null interval.
     */
    private static MetricThresholdConfigurationInterval createConfigurationIntervalFromConfigurationName(String thresholdConfigurationName, Date date,
                                                                                                        String projectName, SchemaAwareStorageSystem projectStorageSystem,
                                                                                                        SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
        MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(thresholdConfigurationName,
                projectName, projectStorageSystem, globalStorageSystem);
        return MetricThresholdConfigurationInterval.createFromSingleConfiguration(thresholdConfiguration, date);
    }

    /**
     * Builds a dated list of configurations relative to referenceDate. The project default name
     * reads it from the project option, while any other name gives a one-entry list holding the
     * named configuration at referenceDate.
     */
    public static DatedMetricThresholdConfigurations getDatedThresholdConfigurations(
            IStorageInfo storageInfo,
            String thresholdConfigurationName,
            Date referenceDate) throws StorageException {
        if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
            // The project default takes the option path because
            // loadNonProjectDefaultThresholdConfiguration rejects that name with an
            // IllegalArgumentException.
            return getDefaultDatedConfigurations(
                    storageInfo.getProjectName(),
                    referenceDate,
                    storageInfo.getProjectStorageSystem(),
                    storageInfo.getGlobalStorageSystem()
            );
        }
        MetricThresholdConfiguration thresholdConfiguration = loadNonProjectDefaultThresholdConfiguration(thresholdConfigurationName,
                storageInfo.getProjectName(), storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem());
        DatedMetricThresholdConfigurations list = new DatedMetricThresholdConfigurations();
        list.addEntry(thresholdConfiguration, referenceDate);
        return list;
    }

    /**
     * Reads the "threshold.configurations" option from the project's option index through
     * ProjectOptionRegistry and turns it into a dated list.
     */
    private static DatedMetricThresholdConfigurations getDefaultDatedConfigurations(String projectName, Date date,
                                                                                    SchemaAwareStorageSystem projectStorageSystem,
                                                                                    SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
        ProjectOptionIndex projectOptionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null);
        ProjectThresholdConfigurationsOption option = ProjectOptionRegistry.getInstance().getOption(projectName,
                "threshold.configurations", null,
                ProjectThresholdConfigurationsOption.class, projectOptionIndex);

        // The assertion stops here when the option cannot be resolved, so reading the option's
        // field below never runs on null.
        CCSMAssert.isNotNull(option, "Option with name'threshold.configurations' does not exist");

        // Time-specified configurations, when present, define the whole list and date is not used.
        // Without them, the list holds one entry, "Melnevo Default" loaded with base
        // configurations, dated at date.
        if (option.thresholdConfigurationsWithTimeSpecification != null) {
            return DatedMetricThresholdConfigurations
                    .createFromConfigurationsWithTimeSpecification(option.thresholdConfigurationsWithTimeSpecification, projectName,
                            projectStorageSystem, globalStorageSystem);
        }
        DatedMetricThresholdConfigurations datedMetricThresholdConfigurations = new
                DatedMetricThresholdConfigurations();
        datedMetricThresholdConfigurations.addEntry(loadThresholdConfiguration(
                "Melnevo Default", true, projectName,
                projectStorageSystem, globalStorageSystem), date);
        return datedMetricThresholdConfigurations;
    }

    /**
     * Returns the {@link MetricThresholdConfigurationInterval} that is valid for the given date.
     */
    private static MetricThresholdConfigurationInterval getDefaultConfigurationIntervalAtDate(String projectName,
            Date date, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
        // The same date serves twice: as the entry date of the fallback list and as the lookup key
        // that selects the interval from the list.
        return getDefaultDatedConfigurations(projectName, date, projectStorageSystem, globalStorageSystem)
                .getConfigurationInterval(date);
    }

    /**
     * Loads a single named configuration and never returns null. It throws instead, which lets
     * callers wrap the result without checks.
     */
    private static MetricThresholdConfiguration loadNonProjectDefaultThresholdConfiguration(String thresholdConfigurationName, String projectName,
                                                                                             SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
            throws StorageException {
        // Project default names are refused because they can only be resolved through the dated
        // option, not by a single load.
        if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
            throw new IllegalArgumentException("This method is for all configurations except the project default.");
        }

        // Goes through the five-argument overload with base configurations, which passes no date
        // and disallows picking from the default interval.
        MetricThresholdConfiguration thresholdConfiguration = loadThresholdConfiguration(thresholdConfigurationName,
                true, projectName, projectStorageSystem, globalStorageSystem);

        // A null from the loader becomes a StorageException that names the missing configuration.
        if (thresholdConfiguration == null) {
            throw new StorageException("Threshold configuration with name " + thresholdConfigurationName + " not found");
        }
        return thresholdConfiguration;
    }

    /**
     * Loads a threshold configuration without a date. Loading the project default configuration is not allowed
     * here.
     */
    public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
                                                                          boolean loadBaseConfigurations, String projectName,
                                                                          SchemaAwareStorageSystem projectStorageSystem,
                                                                          SchemaAwareStorageSystem globalStorageSystem)
            throws StorageException {
        // Passes a null date and false for the interval flag. For a project default name, the
        // assertion in the seven-argument overload then fails instead of resolving an interval.
        return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations, projectName,
                projectStorageSystem, globalStorageSystem, null, false);
    }

    /** See {@link ProjectThresholdConfigurationUtils#loadThresholdConfiguration} for details. */
    public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
                                                                          boolean loadBaseConfigurations, IStorageInfo storageInfo,
                                                                          HistoryAccessOption historyAccessOption, boolean allowLoadingConfigurationFromDefaultInterval)
            throws StorageException {
        // Reading head means today's date without time. Otherwise the history timestamp in
        // milliseconds becomes the date, so historical reads get the configuration that was valid
        // at that point.
        Date date = DateUtils.getNowWithoutTime();
        if (!historyAccessOption.isReadHead()) {
            date = new Date(historyAccessOption.getTimestamp());
        }
        return loadThresholdConfiguration(thresholdConfigurationName, loadBaseConfigurations,
                storageInfo.getProjectName(), storageInfo.getProjectStorageSystem(),
                storageInfo.getGlobalStorageSystem(), date, allowLoadingConfigurationFromDefaultInterval);
    }

    /** See {@link ProjectThresholdConfigurationUtils#loadThresholdConfiguration} for details. */
    public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
                                                                          boolean loadBaseConfigurations, String projectName,
                                                                          SchemaAwareStorageSystem projectStorageSystem,
                                                                          SchemaAwareStorageSystem globalStorageSystem, Date date,
                                                                          boolean allowLoadingConfigurationFromDefaultInterval)
            throws StorageException {
        MetricThresholdConfiguration thresholdConfiguration;
        // Dispatches on the kind of name, in three branches. A project default needs the flag and
        // picks the configuration at date from the default interval. A built-in name is created
        // from the schema. Anything else comes from the global index.
        if (MetricThresholdConfigurationDefaults.isProjectDefaultConfiguration(thresholdConfigurationName)) {
            // Project default resolution needs a date and explicit permission to choose from the
            // interval. Callers without a date, such as the five-argument overload, stop here.
            CCSMAssert.isTrue(allowLoadingConfigurationFromDefaultInterval,
                    "Not allowed to pick a configuration from the interval");
            return getDefaultConfigurationIntervalAtDate(projectName, date, projectStorageSystem,
                    globalStorageSystem).getConfigurationAtDate(date);
        } else if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(
                thresholdConfigurationName)) {
            // Built-in configurations are created fresh from the project's metric directory schema
            // rather than read from storage, so loadBaseConfigurations has no effect on them.
            MetricDirectorySchema schema = ResourceServiceBase.getMetricDirectorySchema(projectName,
                    projectStorageSystem);
            thresholdConfiguration = MetricThresholdConfigurationDefaults
                    .createMelnevoDefaultConfiguration(schema, thresholdConfigurationName);
        } else {
            thresholdConfiguration = loadNonBuiltInThresholdConfiguration(globalStorageSystem,
                    thresholdConfigurationName, loadBaseConfigurations);
        }
        return thresholdConfiguration;
    }

    /**
     * Looks the name up in the global MetricThresholdConfigurationIndex and returns whatever the
     * index yields. The null check is left to loadNonProjectDefaultThresholdConfiguration.
     */
    private static MetricThresholdConfiguration loadNonBuiltInThresholdConfiguration(SchemaAwareStorageSystem globalStorageSystem,
                                                                                     String thresholdConfigurationName,
                                                                                     boolean loadBaseConfigurations) throws StorageException {
        MetricThresholdConfigurationIndex metricConfigurationIndex = globalStorageSystem
                .openGlobalIndex(MetricThresholdConfigurationIndex.class, null);

        MetricThresholdConfiguration thresholdConfiguration;
        // The flag selects between the lookup that also resolves the configuration's base
        // configurations and the one that returns the configuration alone.
        if (loadBaseConfigurations) {
            thresholdConfiguration = metricConfigurationIndex
                    .getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
        } else {
            thresholdConfiguration = metricConfigurationIndex
                    .getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
        }
        return thresholdConfiguration;
    }

    /**
     * Evaluate given metric value against a specified threshold using threshold configuration for threshold name at the
     * given evaluation date.
     */
    public static Optional<EvaluatedMetricThreshold> evaluateThreshold(
            String thresholdConfigurationName,
            IStorageInfo storageInfo,
            String thresholdGroupName,
            String thresholdDisplayName,
            Date evaluationDate)
            throws MetricThresholdConfigurationException, StorageException {
        // Resolves the interval valid at evaluationDate, using the project option for the project
        // default name. The same date is then passed on to the evaluation.
        MetricThresholdConfigurationInterval relevantThresholdInterval = getConfigurationInterval(
                thresholdConfigurationName,
                evaluationDate,
                storageInfo
        );
        // Display name and group name reach this call in the reverse of this method's parameter
        // order. Evaluation uses the interval's default logic at evaluationDate.
        return relevantThresholdInterval.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName,
                evaluationDate);
    }
}
