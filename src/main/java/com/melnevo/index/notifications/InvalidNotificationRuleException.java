package com.melnevo.index.notifications;

/** Thrown if a notification rule is not valid. */
public class InvalidNotificationRuleException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InvalidNotificationRuleException(INotificationRule rule, String message) {
		super("Invalid notification rule '" + rule.getRuleName() + "': " + message);
	}

	/** Constructor. */
	public InvalidNotificationRuleException(INotificationRule rule, String message, Throwable cause) {
		super("Invalid notification rule '" + rule.getRuleName() + "': " + message, cause);
	}
}
