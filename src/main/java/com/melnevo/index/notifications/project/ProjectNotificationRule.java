package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationChecker;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Base class for rules for project notifications. The default behaviour for sending project notifications is
 * to notify only when the threshold against which they are configured has been violated.
 * The detection mechanism of thresholds defaults to the current version. */
public class ProjectNotificationRule implements INotificationRule, Serializable {

    /**
     * Rules are Serializable. Changing this value makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 1L;
    
    /** The name of this rule. */
    private final String ruleName;
    
    /** The names of the projects for which this rule will be checked. */
    private final Set<String> projectNames;
    
    /** The metric for which the new value will be compared with a threshold value. */
    private final String metricDisplayName;
    
    /** The constant threshold value with which the current values will be compared. */
    private final Double thresholdValue;
    
    /** Whether an absolute value or an assessment color is used */
    private final ENotificationThresholdType type;
    
    /** The users that will be notified if a threshold has been violated. */
    private final List<String> recipientUsers;
    
    /** The groups that will be notified if a threshold has been violated. */
    private final List<String> recipientGroups;
    
    /** Package visible due to SolmeRio's independent testing convention. */
    protected ProjectNotificationRule(String ruleName, Set<String> projectNames, String metricDisplayName,
            Double thresholdValue, ENotificationThresholdType type, List<String> recipientUsers,
            List<String> recipientGroups) {
        // The collections are stored as passed, not copied, so later changes made by the caller
        // show through in this rule. Nothing is null-checked here; checkValidity does that.
        this.ruleName = ruleName;
        this.projectNames = projectNames;
        this.metricDisplayName = metricDisplayName;
        this.thresholdValue = thresholdValue;
        this.type = type;
        this.recipientUsers = recipientUsers;
        this.recipientGroups = recipientGroups;
    }
    
    /** Checks whether the rule applies to the project and, if so, whether the threshold is violated. */
    public NotificationThresholdViolationInfo matches(NotificationContext notificationContext) throws StorageException,
            InvalidNotificationRuleException, MetricThresholdConfigurationException {
        // A non-matching project yields a no-match result without building a checker or reading
        // any metric data.
        if (!matchesProject(notificationContext)) {
            return NotificationThresholdViolationInfo.createNoMatchInfo();
        }
        return doesViolateThreshold(notificationContext);
    }
    
    /**
     * Checks if the relevant metric values violate the threshold and creates an
     * info object accordingly. At this point we can safely assume that the
     * project matches. Package visible for testing.
     */
    protected NotificationThresholdViolationInfo doesViolateThreshold(NotificationContext notificationContext)
            throws StorageException, InvalidNotificationRuleException, MetricThresholdConfigurationException {
        // A constant threshold uses an empty sub path and no evaluation options, whereas the
        // configuration subclass takes both from the configured threshold. A fresh mutable set is
        // passed on every call.
        NotificationThresholdViolationChecker checker = createNotificationThresholdViolationChecker(
                getMetricDisplayName(), "", notificationContext,
                new HashSet<EThresholdEvaluationOption>());
        // thresholdValue may be null here when the type is not VALUE, since checkValidity only
        // requires it for VALUE.
        return checker.doesViolateConstantThreshold(thresholdValue, type);
    }
    
    /** Creates the threshold violation checker. This is mainly to enable mocking in tests. */
    /* package */ protected NotificationThresholdViolationChecker createNotificationThresholdViolationChecker(
            String metricName, String subPath, NotificationContext notificationContext,
            Set<EThresholdEvaluationOption> evaluationOptions) throws StorageException,
            MetricThresholdConfigurationException {
        return new NotificationThresholdViolationChecker(metricName, subPath, notificationContext, evaluationOptions);
    }
    
    /** Checks whether the rule applies to the given code metric results updated event. */
    protected boolean matchesProject(NotificationContext notificationContext) {
        // An empty project set makes the rule apply to every project. A match on either the
        // project name or its alias is enough.
        return getProjectNames().isEmpty()
                || getProjectNames().contains(notificationContext.getProjectName())
                || getProjectNames().contains(notificationContext.getProjectAlias());
    }
    
    /** Checks that all required fields have been initialized. */
    public void checkValidity() throws InvalidNotificationRuleException {
        // Checks run in a fixed order and only the first failure is reported.
        if (getMetricDisplayName() == null) {
            throw new InvalidNotificationRuleException(this, "The metric name must not be empty.");
        }
        
        // Only the VALUE type needs a numeric threshold; other types may leave it null.
        if (getType() == ENotificationThresholdType.VALUE && getThresholdValue() == null) {
            throw new InvalidNotificationRuleException(this,
                    "The rule must provide a threshold value or an assessment color.");
        }
        
        // Both lists must be non-null but may be empty.
        if (getRecipientGroups() == null || getRecipientUsers() == null) {
            throw new InvalidNotificationRuleException(this, "The recipients lists must at least be initialized.");
        }
    }
    
    /** Names of the projects for which this rule will be checked. */
    public UnmodifiableSet<String> getProjectNames() {
        // A new unmodifiable wrapper is created on each call. It wraps the set passed to the
        // constructor.
        return CollectionUtils.asUnmodifiable(projectNames);
    }
    
    /** The metric for which the new value will be compared with a threshold value. */
    public String getMetricDisplayName() {
        return metricDisplayName;
    }
    
    /** The threshold value with which the current values will be compared. */
    public Double getThresholdValue() {
        return thresholdValue;
    }
    
    /** The users that will be notified if a threshold has been violated. */
    public List<String> getRecipientUsers() {
        // Returns the stored list itself, so changes through it alter this rule.
        return recipientUsers;
    }
    
    /** The groups that will be notified if a threshold has been violated. */
    public List<String> getRecipientGroups() {
        return recipientGroups;
    }
    
    /** Whether an absolute value or an assessment color is used */
    public ENotificationThresholdType getType() {
        return type;
    }
    
    /** The name of this rule. */
    @Override
    public String getRuleName() {
        return ruleName;
    }
}
