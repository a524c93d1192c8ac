package com.melnevo.core.mail;

import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Sends mails through the SMTP server of the {@link SmtpServerOptions}. */
public class MailUtils {

	/** Name of the server option of the SMTP server. */
	public static final String MAIL_OPTIONS_NAME = "mail.options";

	/** Name of the server option of the notification settings. */
	public static final String NOTIFICATION_OPTION_NAME = "mail.notification.option";

	/** The SMTP server. */
	private final SmtpServerOptions options;

	/** Constructor. */
	public MailUtils(SmtpServerOptions options) {
		this.options = options;
	}

	/** Creates the mail sender of the SMTP server stored in the global storage. */
	public static MailUtils createMailUtils(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		return new MailUtils(getMailOptions(globalStorageSystem));
	}

	/** Returns the stored SMTP server option (its defaults if none is stored). */
	public static SmtpServerOptions getMailOptions(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(MAIL_OPTIONS_NAME, SmtpServerOptions.class,
				IndexUtils.openServerOptionIndex(globalStorageSystem));
	}

	/** Returns the stored notification settings (their defaults if none are stored). */
	public static MailNotificationOption getNotificationOption(ServerOptionIndex optionIndex)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(NOTIFICATION_OPTION_NAME,
				MailNotificationOption.class, optionIndex);
	}

	/**
	 * Sends an HTML mail to the recipients, unless the notification settings in the global storage
	 * deactivate mails.
	 */
	public void sendHtmlMail(List<String> recipients, String subject, String htmlContent,
			SchemaAwareStorageSystem globalStorageSystem) throws MailException {
		try {
			if (getNotificationOption(IndexUtils.openServerOptionIndex(globalStorageSystem)).isMailsDeactivated) {
				return;
			}
		} catch (StorageException e) {
			throw new MailException("Could not read the mail notification settings", e);
		}
		if (StringUtils.isEmpty(options.host)) {
			throw new MailException("No mail server configured.", null);
		}

		Properties properties = new Properties();
		properties.put("mail.smtp.host", options.host);
		properties.put("mail.smtp.port", String.valueOf(options.port));
		properties.put("mail.smtp.starttls.enable", String.valueOf(options.useStartTls));
		properties.put("mail.smtp.auth", String.valueOf(!StringUtils.isEmpty(options.username)));
		Session session = Session.getInstance(properties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(options.username, options.password);
			}
		});
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(options.senderAddress));
			for (String recipient : recipients) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			}
			message.setSubject(subject, "UTF-8");
			message.setContent(htmlContent, "text/html; charset=UTF-8");
			Transport.send(message);
		} catch (MessagingException e) {
			throw new MailException("Sending mail '" + subject + "' to " + recipients + " failed", e);
		}
	}

	/** Exception thrown when a mail can not be sent. */
	public static class MailException extends Exception {

		/** Version for serialization. */
		private static final long serialVersionUID = 1;

		/** Constructor. */
		public MailException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
