package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class of the notifiers: each checks one kind of notification rules for the analysed commit. */
public abstract class NotifierBase {

	/** The context with the project, the commit and the storage. */
	protected final NotificationContext notificationContext;

	/** Resolves the recipients' names and aliases to users. */
	private final UserAliasLookup userAliasLookup;

	/** Constructor. */
	protected NotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		this.notificationContext = notificationContext;
		this.userAliasLookup = userAliasLookup;
	}

	/** Checks the rules of all users against the analysed commit and mails the recipients of the rules that fire. */
	public abstract void checkRulesAndNotify() throws StorageException;

	/**
	 * Sends an HTML mail to the given users and to the members of the given groups. Recipients without mail
	 * address are left out; a failed mail is logged.
	 */
	protected void sendMail(Collection<String> userNames, Collection<String> groupNames, String subject,
			String htmlContent) throws StorageException {
		List<String> names = new ArrayList<>(userNames);
		UserGroupIndex groupIndex = notificationContext.getGlobalStorageSystem().openGlobalIndex(UserGroupIndex.class,
				null);
		for (String groupName : groupNames) {
			UserGroup group = groupIndex.getValue(groupName);
			if (group != null) {
				names.addAll(group.getUserNames());
			}
		}
		Set<String> addresses = new TreeSet<>();
		for (String name : names) {
			User user = userAliasLookup.resolveAliasToUser(name);
			if (user != null && !StringUtils.isEmpty(user.getEmailAddress())) {
				addresses.add(user.getEmailAddress());
			}
		}
		if (addresses.isEmpty()) {
			notificationContext.getLogger().warn("No recipient with a mail address for notification: " + subject);
			return;
		}
		try {
			MailUtils.createMailUtils(notificationContext.getGlobalStorageSystem()).sendHtmlMail(
					new ArrayList<>(addresses), subject, htmlContent, notificationContext.getGlobalStorageSystem());
		} catch (MailUtils.MailException e) {
			notificationContext.getLogger().error("Sending notification '" + subject + "' failed: " + e.getMessage(),
					e);
		}
	}
}
