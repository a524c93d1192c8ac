package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotifierBase;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Checks the users' project notification rules with a constant threshold and mails their recipients when the
 * project's metric value violates the threshold.
 */
public class ProjectNotifier extends NotifierBase {

	/** Constructor. */
	public ProjectNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/** {@inheritDoc} */
	@Override
	public void checkRulesAndNotify() throws StorageException {
		List<ProjectNotificationRules> rulesOfUsers = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(ProjectNotificationRulesIndex.class, null).getAllEntries().extractSecondList();
		for (ProjectNotificationRules rules : rulesOfUsers) {
			for (ProjectNotificationRule rule : selectRules(rules)) {
				checkRuleAndNotify(rule);
			}
		}
	}

	/** Returns the rules this notifier checks: those with a constant threshold. */
	protected List<? extends ProjectNotificationRule> selectRules(ProjectNotificationRules rules) {
		return rules.getRulesWithConstantThreshold();
	}

	/** Checks one rule and mails its recipients if its threshold is violated; an invalid rule is logged. */
	private void checkRuleAndNotify(ProjectNotificationRule rule) throws StorageException {
		try {
			rule.checkValidity();
			NotificationThresholdViolationInfo info = rule.matches(notificationContext);
			if (!info.isViolated()) {
				return;
			}
			String subject = "Melnevo: threshold of " + rule.getMetricDisplayName() + " violated in project "
					+ notificationContext.getProjectName();
			String content = "<p>The notification rule <b>" + rule.getRuleName() + "</b> fired for project <b>"
					+ notificationContext.getProjectName() + "</b> at commit "
					+ notificationContext.getCommit().toServiceCallFormat() + ":</p><p>" + rule.getMetricDisplayName()
					+ " is " + info.getMetricValue() + " (threshold " + info.getThresholdValue() + ").</p>";
			sendMail(rule.getRecipientUsers(), rule.getRecipientGroups(), subject, content);
		} catch (InvalidNotificationRuleException | MetricThresholdConfigurationException e) {
			notificationContext.getLogger().warn("Notification rule skipped: " + e.getMessage());
		}
	}
}
