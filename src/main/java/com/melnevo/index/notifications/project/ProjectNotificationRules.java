/*
 * Holds the project notification rules in two lists, one for constant-threshold rules and one for
 * configuration-based rules, each copied when constructed. getRules builds a fresh combined list
 * on every call, while the two typed getters expose each list unmodifiable.
 */
package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** All rules that define if a project notifications should be sent. */
public class ProjectNotificationRules implements INotificationRules<ProjectNotificationRule>, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Kept with its subtype so callers can get configuration-based rules without casting.
     */
    private final List<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration;
    
    private final List<ProjectNotificationRule> rulesWithConstantThreshold;
    
    /** Constructor */
    public ProjectNotificationRules(Collection<ProjectNotificationRule> rulesWithoutConfiguration,
            Collection<ProjectNotificationRuleWithConfiguration> rulesWithConfiguration) {
        // Copying into new lists means later changes to the caller's collections do not affect
        // these rules.
        rulesWithConstantThreshold = new ArrayList<>(rulesWithoutConfiguration);
        rulesWithThresholdFromConfiguration = new ArrayList<>(rulesWithConfiguration);
    }
    
    @Override
    public UnmodifiableList<ProjectNotificationRule> getRules() {
        List<ProjectNotificationRule> rules = new ArrayList<>();
        // Configuration-based rules come first, so for one of each the result is the configuration
        // rule, then the constant rule.
        rules.addAll(rulesWithThresholdFromConfiguration);
        rules.addAll(rulesWithConstantThreshold);
        return CollectionUtils.asUnmodifiable(rules);
    }

    /** Project notification rules with a constant threshold */
    public UnmodifiableList<ProjectNotificationRule> getRulesWithConstantThreshold() {
        return CollectionUtils.asUnmodifiable(rulesWithConstantThreshold);
    }

    /** Project notification rules with a threshold from a configuration */
    public UnmodifiableList<ProjectNotificationRuleWithConfiguration> getRulesWithThresholdFromConfiguration() {
        return CollectionUtils.asUnmodifiable(rulesWithThresholdFromConfiguration);
    }
}
