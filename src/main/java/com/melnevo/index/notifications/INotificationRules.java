package com.melnevo.index.notifications;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The notification rules of a scope (e.g. a project). */
public interface INotificationRules<T extends INotificationRule> {

	/** Returns the rules. */
	UnmodifiableList<T> getRules();
}
