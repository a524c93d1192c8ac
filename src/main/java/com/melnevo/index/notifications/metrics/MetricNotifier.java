package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.project.ProjectNotificationRule;
import com.melnevo.index.notifications.project.ProjectNotificationRules;
import com.melnevo.index.notifications.project.ProjectNotifier;

import java.util.List;

import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Checks the users' project notification rules whose threshold comes from a metric threshold configuration, and
 * mails their recipients when the metric value violates it.
 */
public class MetricNotifier extends ProjectNotifier {

	/** Constructor. */
	public MetricNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	protected List<? extends ProjectNotificationRule> selectRules(ProjectNotificationRules rules) {
		return rules.getRulesWithThresholdFromConfiguration();
	}
}
