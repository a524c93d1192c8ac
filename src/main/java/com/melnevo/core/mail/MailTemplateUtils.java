package com.melnevo.core.mail;

import java.util.Collections;

import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Sends the mails that are written from templates (built in, or custom ones of the {@link CustomMailOption}). */
public class MailTemplateUtils {

	/** Name of the server option of the custom templates. */
	public static final String CUSTOM_MAIL_OPTION_NAME = "custom.mail.option";

	/** The built-in template of the welcome mail. */
	private static final String DEFAULT_WELCOME_MAIL_TEMPLATE = "<p>Welcome to Melnevo, {username}!</p>"
			+ "<p>You can log in at <a href=\"{serverUrl}\">{serverUrl}</a> with the user name <b>{username}</b> "
			+ "and the password <b>{password}</b>.</p><p>Questions? Write to {supportMail}.</p>";

	/**
	 * Sends the welcome mail with the login data to a newly registered user. Returns whether it was sent;
	 * failures are logged.
	 */
	public static boolean sendWelcomeMail(User user, String password, SchemaAwareStorageSystem globalStorageSystem,
			ILogger logger, String serverUrl, String supportMail) {
		try {
			CustomMailOption customMails = ServerOptionRegistry.getInstance().getServerOption(CUSTOM_MAIL_OPTION_NAME,
					CustomMailOption.class, IndexUtils.openServerOptionIndex(globalStorageSystem));
			String template = customMails.welcomeMailTemplate;
			if (StringUtils.isEmpty(template)) {
				template = DEFAULT_WELCOME_MAIL_TEMPLATE;
			}
			String content = template.replace("{username}", escapeHtml(user.getUsername()))
					.replace("{password}", escapeHtml(password))
					.replace("{serverUrl}", serverUrl).replace("{supportMail}", supportMail);
			MailUtils.createMailUtils(globalStorageSystem).sendHtmlMail(
					Collections.singletonList(user.getEmailAddress()), "Welcome to Melnevo", content,
					globalStorageSystem);
			return true;
		} catch (StorageException | MailUtils.MailException e) {
			logger.error("Sending the welcome mail to " + user.getUsername() + " failed: " + e.getMessage(), e);
			return false;
		}
	}

	/** Escapes the characters that have a meaning in HTML, for the text of an HTML mail. */
	public static String escapeHtml(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
