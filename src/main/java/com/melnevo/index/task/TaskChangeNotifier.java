/*
 * Emails a task's assignee and author when the task changes, skipping whoever made the change. The
 * constructor takes the acting user, logger and storage from the service info and opens the
 * user-options and users indexes once. For each receiver, the checks run in order: the receiver
 * must be non-null and not the acting user, the receiver's task notification option must list the
 * event, and the receiver must exist with an email address. Mail and lookup failures during
 * sending are logged rather than thrown, so one failed receiver does not stop the other; a failure
 * while reading the notification options propagates to the caller.
 */
package com.melnevo.index.task;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;

import java.util.Collections;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends a mail notification to the participants of a task if they haven't initiated this
 * change themselves.
 */
public class TaskChangeNotifier {

	private final Task task;
	/**
	 * The user who made the change; receivers matching this username are skipped.
	 */
	private final User user;
	private final SchemaAwareStorageSystem globalStorageSystem;
	private final ILogger logger;
	private final UserOptionIndex userOptionIndex;
	private final UserIndex userIndex;

	/** Constructor */
	public TaskChangeNotifier(Task task, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		this.task = task;
		this.user = serviceInfo.getUser();
		this.globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		this.logger = serviceInfo.getLogger();
		this.userOptionIndex = globalStorageSystem
				.openIndex("user-options", UserOptionIndex.class, null);
		this.userIndex = globalStorageSystem
				.openIndex("users", UserIndex.class, null);

	}

	/**
	 * Sends a mail notification to all participants of this task (author and assignee).
	 *
	 * @throws StorageException if the notification options of a receiver cannot be read.
	 */
	public void sendNotificationsToParticipants(String subject, String htmlMessage,
												TaskNotificationOption.ETaskNotificationEvent notificationEvent)
			throws StorageException {
		// Send mail to assignee if he is not the one who made this update.
		sendNotificationIfReceiverQualifies(task.getAssignee(), subject, htmlMessage, notificationEvent);
		// Send mail to author also if he is not the one who set the value.
		sendNotificationIfReceiverQualifies(task.getAuthor(), subject, htmlMessage, notificationEvent);
	}

	private void sendNotificationIfReceiverQualifies(String receiver, String subject, String htmlMessage,
			TaskNotificationOption.ETaskNotificationEvent notificationEvent) throws StorageException {
		if (doesQualifyAsReceiver(receiver, user)) {
			sendNotificationIfReceiverAllows(receiver, notificationEvent, subject, htmlMessage);
		}
	}

	private static boolean doesQualifyAsReceiver(String receiver, User user) {
		// A null receiver, such as an unassigned task, is skipped, and usernames are compared
		// exactly. When the assignee and the author are the same other user, both calls pass this
		// check.
		return receiver != null && !user.getUsername().equals(receiver);
	}

	private void sendNotificationIfReceiverAllows(String receiver,
			TaskNotificationOption.ETaskNotificationEvent notificationEvent,
			String subject, String htmlMessage) throws StorageException {
		// The option is read under the key "tasks.mail.notifications". A StorageException here is
		// not caught and reaches the caller of sendNotificationsToParticipants.
		TaskNotificationOption taskNotificationOption = getTaskNotificationOption(receiver, userOptionIndex);
		if (taskNotificationOption.getTaskNotificationEvents()
				.contains(notificationEvent)) {
			sendNotification(receiver, subject, htmlMessage);
		}
	}

	private static TaskNotificationOption getTaskNotificationOption(String username, UserOptionIndex userOptionIndex)
			throws StorageException {
		UserOptionRegistry userOptionRegistry = UserOptionRegistry.getInstance();
		return userOptionRegistry.getOption(username, "tasks.mail.notifications",
				null, TaskNotificationOption.class, userOptionIndex);
	}

	/**
	 * A missing user or an empty address aborts only this receiver, with a warning; storage and
	 * mail errors are logged at error level.
	 */
	private void sendNotification(String usernameReceiver, String subject, String htmlMessage) {
		try {
			User user = userIndex.getValue(usernameReceiver);
			if (user == null) {
				logWarning("User could not be found.");
				return;
			}
			if (StringUtils.isEmpty(user.getEmailAddress())) {
				logWarning("No receiver email address was provided.");
				return;
			}

			// A mail helper is created from the global storage for each send.
			MailUtils mailUtils = MailUtils.createMailUtils(globalStorageSystem);
			mailUtils.sendHtmlMail(Collections.singletonList(user.getEmailAddress()), subject, htmlMessage,
					globalStorageSystem);
		} catch (MailUtils.MailException | StorageException e) {
			logger.error("Email sending failed: " + e.getMessage(), e);
		}
	}

	private void logWarning(String message) {
		logger.warn("Email sending aborted: " + message);
	}

}
