/*
 * Notification rule whose threshold comes from a named metric threshold configuration instead of a
 * constant. The inherited matches flow filters by project first. It then calls the overridden
 * doesViolateThreshold, which loads the configuration from the global index and finds the
 * threshold for the group and metric display name. The resolved metric name, sub-path, evaluation
 * options and assessment specification go to a checker for a time-dependent comparison. A missing
 * configuration, a missing threshold or a configuration error each surfaces as
 * InvalidNotificationRuleException, and checkValidity adds the configuration and group name checks
 * to the base checks.
 */
package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** A project notification rule that uses a threshold configuration as criterion for triggering
 * notifications. This is only allowed if there is a configured criterion. */
public class ProjectNotificationRuleWithConfiguration extends ProjectNotificationRule {
    
    private static final long serialVersionUID = 1L;
    
    /** The name of the threshold configuration. */
    private final String thresholdConfigurationName;
    
    /** The metric group within which the metric for which the new value will be compared with a threshold value. */
    private final String groupName;
    
    /** Package visible for tests. */
    protected ProjectNotificationRuleWithConfiguration(String ruleName, Set<String> projectNames, String configurationName,
            String groupName, String metricDisplayName, ENotificationThresholdType type, Double thresholdValue,
            List<String> recipientUsers, List<String> recipientGroups) {
        // Arguments are reordered for the base constructor, which takes the threshold value before
        // the type.
        super(ruleName, projectNames, metricDisplayName, thresholdValue, type, recipientUsers,
                recipientGroups);
        thresholdConfigurationName = configurationName;
        this.groupName = groupName;
    }
    
    /** {@inheritDoc} */
    @Override
    protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
            throws StorageException, InvalidNotificationRuleException {
        // Runs outside the try block, so a missing configuration is reported with its own message
        // and only lookups inside an existing configuration are wrapped below.
        MetricThresholdConfiguration configuration = retrieveMetricThresholdConfiguration(notificationContext);
        try {
            // The lookup uses the display name within the named group, and an empty result becomes
            // a rule error naming both the group and the metric.
            MetricThreshold threshold = configuration.findThreshold(groupName, getMetricDisplayName()).orElseThrow(
                    () -> new InvalidNotificationRuleException(this, "The configuration group '"
                            + groupName + "' does not contain the metric '" + getMetricDisplayName() + "'."));
            String metricName = threshold.getMetricName();
            String subPath = threshold.getSubPath();
            
            // The threshold's own metric name replaces the display name, and a null sub-path
            // becomes empty, matching the empty sub-path the constant-threshold base class passes.
            NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
                    metricName, StringUtils.emptyIfNull(subPath), notificationContext,
                    threshold.getEvaluationOptions());
            // Set before the evaluation call below, which is the only use of the checker here.
            checker.setAssessmentSpecification(threshold.getAssessmentSpecification());
            
            // Reports with the loaded configuration's name and the threshold's display name,
            // passing the rule's type through.
            return checker.doesViolateTimeDependentThreshold(configuration.getName(), threshold.getDisplayName(),
                    groupName, getType());
        } catch (MetricThresholdConfigurationException e) {
            // Wrapping keeps MetricThresholdConfigurationException out of this override's throws
            // clause, which is narrower than the base method's.
            throw new InvalidNotificationRuleException(this, "Rule contains invalid threshold configuration.", e);
        }
    }
    
    /**
     * Retrieves the metric threshold configuration to which this rule applies.
     */
    private MetricThresholdConfiguration retrieveMetricThresholdConfiguration(NotificationContext notificationContext)
            throws StorageException, InvalidNotificationRuleException {
        MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = openMetricThresholdConfigurationIndex(notificationContext);
        MetricThresholdConfiguration configuration = metricThresholdConfigurationIndex
                .getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
        // A null result means no configuration with this name exists, and it is turned into a rule
        // error right away.
        if (configuration == null) {
            throw new InvalidNotificationRuleException(this, "Threshold configuration '"
                    + thresholdConfigurationName + "' could not be found.");
        }
        return configuration;
    }
    
    /**
     * Helper method that allows mocking in tests.
     */
    /* package */protected MetricThresholdConfigurationIndex openMetricThresholdConfigurationIndex(
            NotificationContext notificationContext) throws StorageException {
        return notificationContext.getGlobalStorageSystem().openGlobalIndex(
                MetricThresholdConfigurationIndex.class, null);
    }
    
    /** {@inheritDoc} */
    @Override
    public void checkValidity() throws InvalidNotificationRuleException {
        // Base checks run first, so a missing metric name, threshold value or recipient list is
        // reported before a missing configuration or group name.
        super.checkValidity();
        
        // Both names are required because doesViolateThreshold uses them for the configuration
        // lookup and the threshold lookup.
        if (thresholdConfigurationName == null) {
            throw new InvalidNotificationRuleException(this,
                    "The rule must provide the name of the threshold configuration.");
        }
        
        if (groupName == null) {
            throw new InvalidNotificationRuleException(this,
                    "The rule must provide the name of the threshold configuration group.");
        }
    }
}
