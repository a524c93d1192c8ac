package com.melnevo.index.notifications.findings;

/**
 * The events in the findings of a project that trigger a findings notification. The UI exports this enum to its
 * JavaScript; no notifier of this build defines such events yet, so it has no constants.
 */
public enum EFindingsNotificationTrigger {
	// no constants: nothing in this build raises findings notifications
}
