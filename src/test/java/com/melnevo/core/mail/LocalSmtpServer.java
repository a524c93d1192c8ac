package com.melnevo.core.mail;

import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/** An SMTP server on a free port of 127.0.0.1 (GreenMail), stored as the mail server of a test's storage. */
public class LocalSmtpServer {

	/** The SMTP server. */
	private final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	/** Starts the server and stores it (without TLS, sender melnevo@localhost) as the server option of the storage. */
	public LocalSmtpServer(SchemaAwareStorageSystem globalStorageSystem) throws Exception {
		smtp.start();
		SmtpServerOptions options = new SmtpServerOptions();
		options.host = "127.0.0.1";
		options.port = smtp.getSmtp().getPort();
		options.senderAddress = "melnevo@localhost";
		options.useStartTls = false;
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY, MailUtils.MAIL_OPTIONS_NAME,
				null, options, IndexUtils.openServerOptionIndex(globalStorageSystem));
	}

	/** Returns the mails received so far. */
	public MimeMessage[] getReceivedMessages() {
		return smtp.getReceivedMessages();
	}

	/** Forgets the mails received so far. */
	public void purge() throws Exception {
		smtp.purgeEmailFromAllMailboxes();
	}

	/** Stops the server. */
	public void stop() {
		smtp.stop();
	}
}
