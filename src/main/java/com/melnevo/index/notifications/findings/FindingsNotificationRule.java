package com.melnevo.index.notifications.findings;

import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.NotificationContext;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/** A rule of a user: mail me when a commit of the given projects causes one of the given findings events. */
public class FindingsNotificationRule implements INotificationRule, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of this rule. */
	private final String ruleName;

	/** The names (or aliases) of the projects this rule applies to; empty for all projects. */
	private final Set<String> projectNames;

	/** The findings events that trigger the notification. */
	private final EnumSet<EFindingsNotificationTrigger> triggers;

	/** Constructor. */
	public FindingsNotificationRule(String ruleName, Set<String> projectNames,
			EnumSet<EFindingsNotificationTrigger> triggers) {
		this.ruleName = ruleName;
		this.projectNames = projectNames;
		this.triggers = triggers;
	}

	/** Returns whether the rule applies to the project of the context. */
	public boolean matchesProject(NotificationContext notificationContext) {
		return projectNames.isEmpty() || projectNames.contains(notificationContext.getProjectName())
				|| projectNames.contains(notificationContext.getProjectAlias());
	}

	/** Returns the findings events that trigger the notification. */
	public EnumSet<EFindingsNotificationTrigger> getTriggers() {
		return triggers;
	}

	/** {@inheritDoc} */
	@Override
	public String getRuleName() {
		return ruleName;
	}
}
