package com.melnevo.index.notifications;

/** How the threshold of a notification rule is given. */
public enum ENotificationThresholdType {

	/** The rule gives the threshold as a value. */
	VALUE,

	/** The rule fires when the value reaches the yellow (or red) threshold of its threshold configuration. */
	YELLOW,

	/** The rule fires when the value reaches the red threshold of its threshold configuration. */
	RED
}
