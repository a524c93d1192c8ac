/*
 * Sends a test HTML mail to the requesting user's own address to check the global mail
 * configuration. process runs a fixed series of checks: the caller's permission, a present address
 * containing "@", stored server options with a host, and mail notifications not being deactivated.
 * The first check that fails returns a plain-text explanation, and no mail is sent. Only when
 * every check passes does it create MailUtils and send. On success it returns SUCCESS; a send
 * failure is logged and reported as text.
 */
package com.melnevo.service.mail;

import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;

import java.util.Collections;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for sending a test e-mail to the current user using the current mail options.
 */
@ASolmeRioService(id = "test-mail-settings", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "This service allows to test sending of e-mails. "
		+ "This will attempt to send an e-mail to the e-mail address of the current user and "
		+ "will provide details on any problems in the returned text.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A text describing success or problems.", description = "Requests the test mail to be sent.")
public class MailTestService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// This check comes first, so all later checks and the send are reached only by callers
		// holding EDIT_SERVER_OPTIONS.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS);

		String emailAddress = getUser().getEmailAddress();
		// Configuration problems come back as ordinary text results rather than service errors, so
		// the caller reads them as the service's answer.
		if (StringUtils.isEmpty(emailAddress)) {
			return createTextResult(
					"The e-mail address of the current user is not configured!");
		}
		// This is only a minimal check: "a@b" passes, while a value such as "admin" is reported as
		// invalid together with the address.
		if (!emailAddress.contains("@")) {
			return createTextResult(
					"The e-mail address of the current user is invalid: " + emailAddress);
		}

		SmtpServerOptions mailOptions = MailUtils.getMailOptions(getGlobalStorageSystem());
		// Missing options and options with an empty host are treated the same way, as no
		// configured mail server.
		if (mailOptions == null || StringUtils.isEmpty(mailOptions.host)) {
			return createTextResult(
					"No mail server configured. Please configure the server in the Mail Server Settings.");
		}

		MailNotificationOption notificationOption =
				MailUtils.getNotificationOption(IndexUtils.openServerOptionIndex(getGlobalStorageSystem()));
		// When notifications are deactivated, the result is a warning text and no send is
		// attempted.
		if (notificationOption.isMailsDeactivated) {
			return createTextResult("Warning: Mail notifications are disabled, no email can be sent. Check 'Mail Notification "
					+ "Settings'!");
		}

		MailUtils mailUtils = new MailUtils(mailOptions);
		try {

			// The only recipient is the current user's address, taken from the checks above.
			mailUtils.sendHtmlMail(Collections.singletonList(emailAddress), "Melnevo Test Mail",
					"If you received this e-mail, <b>Melnevo's</b> mail support is configured correctly.",
					getGlobalStorageSystem());

			return SUCCESS;
		} catch (MailUtils.MailException e) {
			// The exception is logged in full, and its toString is also returned to the caller so
			// the cause shows up in the text result.
			getLogger().error(e);
			return createTextResult("Sending of e-mail failed: " + e.toString());
		}
	}
}
