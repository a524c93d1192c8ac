package com.melnevo.index.notifications;

/** A rule that decides when to notify whom. */
public interface INotificationRule {

	/** Returns the name of the rule. */
	String getRuleName();
}
