package com.melnevo.core.mail;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/** Server option: the SMTP server through which mails are sent. */
@AOptionCategory(category = EOptionCategory.EMAIL, orderingHint = 100)
public class SmtpServerOptions implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Highest port number. */
	private static final int MAX_PORT = 65535;

	/** The host of the SMTP server; empty if mails can not be sent. */
	@AOptionFieldDescription(description = "The hostname of the SMTP server")
	public String host = "";

	/** The port of the SMTP server. */
	@AOptionFieldDescription(description = "The port of the SMTP server")
	public int port = 25;

	/** The user name for the SMTP server; empty for none. */
	@AOptionFieldDescription(description = "The user name for the SMTP server (optional)")
	public String username = "";

	/** The password for the SMTP server. */
	@APasswordOption
	@AOptionFieldDescription(description = "The password for the SMTP server (optional)")
	public String password = "";

	/** The sender address of the mails. */
	@AOptionFieldDescription(description = "The sender address of the mails")
	public String senderAddress = "";

	/** Whether the connection is switched to TLS with STARTTLS. */
	@AOptionFieldDescription(description = "Whether to use STARTTLS")
	public boolean useStartTls = true;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (port <= 0 || port > MAX_PORT) {
			return "The port must be between 1 and " + MAX_PORT;
		}
		if (!StringUtils.isEmpty(host) && !senderAddress.contains("@")) {
			return "The sender address must be an e-mail address";
		}
		return null;
	}
}
