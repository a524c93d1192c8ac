package com.melnevo.index.task;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option that selects the changes of a task on which its author and assignee are notified by mail. */
public class TaskNotificationOption implements IOption {

	/** SUID */
	private static final long serialVersionUID = 1;

	/** The events of a task that trigger a notification. */
	@AOptionFieldDescription(description = "The changes of a task on which a mail is sent to its author and assignee.")
	public EnumSet<ETaskNotificationEvent> taskNotificationEvents = EnumSet.allOf(ETaskNotificationEvent.class);

	/** Returns the events that trigger a notification. */
	public EnumSet<ETaskNotificationEvent> getTaskNotificationEvents() {
		return taskNotificationEvents;
	}

	/** Validates the option; this option is always valid. */
	public String validate() {
		return null;
	}

	/** The changes of a task that may trigger a notification. */
	public enum ETaskNotificationEvent {

		/** The task was created or assigned to another user. */
		ASSIGNED,

		/** The status of the task changed. */
		STATUS_CHANGED,

		/** The task was commented on. */
		COMMENTED
	}
}
