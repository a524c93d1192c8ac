package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Option that stores account credentials, which require a URL, username and
 * password for a specific server.
 */
@AOptionCategory(category = EOptionCategory.ACCOUNT)
public class AccountCredentialsOption implements IOption {

	/** Version id for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name used for displaying the option. */
	public static final String OPTION_NAME = "account.credentials";

	/** Description displayed after the option name. */
	public static final String OPTION_DESCRIPTION = "Account Credentials";

	/** URL of the server. */
	@AOptionFieldDescription(description = "The URL of the external server")
	public String url = "";

	/** Username for web calls. */
	@AOptionFieldDescription(description = "The username used for authentication (if required)")
	public String username = "";

	/** Password for web calls. (not displayed) */
	@APasswordOption
	@AOptionFieldDescription(description = "The password used for authentication (if required)")
	public String password = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Returns null unconditionally, so no field is checked here. The empty-string defaults for
		// URL, username and password pass through unchanged.
		return null;
	}

}
