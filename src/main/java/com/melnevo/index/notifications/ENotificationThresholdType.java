package com.melnevo.index.notifications;

/** How the threshold of a notification rule is given. */
public enum ENotificationThresholdType {

	/** The rule gives the threshold as a value. */
	VALUE
}
