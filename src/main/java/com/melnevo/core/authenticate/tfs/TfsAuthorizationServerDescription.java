/*
 * Holds the options for a TFS authorization server: the name of a registered account credential
 * set and an automatic synchronization schedule, listed under the AUTH option category. Validation
 * runs in two stages. The plain validate() checks only field values: the base checks, an account
 * name, and a user server. validate(IStorageInfo) looks up the named credentials in the global
 * external credentials index and tests a live connection. getAccountCredentials is the shared
 * lookup used here and by the provider, and it treats credentials without a URL as absent.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.tfs.TfsConnection;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Description of a TFS authorization server. TFS is only used for
 * authorization, so this description requires a separate user server, e.g. an
 * LDAP server.
 */
@AOptionCategory(category = EOptionCategory.AUTH, orderingHint = 200)
public class TfsAuthorizationServerDescription extends ServerDescriptionBase {

	private static final long serialVersionUID = 1L;

	/** Human-readable description of this option */
	public static final String OPTION_DESCRIPTION = "TFS Authorization Server";

	/** The name of the registered account credentials */
	@AOptionFieldDescription(description = "The TFS server account")
	public String accountCredentialsName;

	/** Automatic update schedule. */
	@AOptionFieldDescription(description = "Automatic server synchronization schedule")
	@AScheduleOption(triggerClass = TfsAuthorizationSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	@Override
	public boolean isEmpty() {
		// Only the account name decides emptiness; a description that sets just a schedule or a
		// user server still counts as empty.
		return StringUtils.isEmpty(accountCredentialsName);
	}

	@Override
	public String validate() {
		// Base-class errors take priority and the first failing check wins, so at most one message
		// is returned; null means valid.
		String superError = super.validate();
		if (superError != null) {
			return superError;
		}

		if (StringUtils.isEmpty(accountCredentialsName)) {
			return "Account name missing";
		}

		// userServer is inherited from ServerDescriptionBase; for this description an empty value
		// is an error.
		if (StringUtils.isEmpty(userServer)) {
			return "TFS can only be used for authorization, please specify an user server";
		}

		return null;
	}

	@Override
	public String validate(IStorageInfo storageInfo) throws StorageException {
		String superError = super.validate(storageInfo);
		if (superError != null) {
			return superError;
		}

		try {
			// Uses the same lookup as the provider, so an account registered with an empty URL is
			// reported here as not existing.
			AccountCredentialsOption credentials = this.getAccountCredentials(
					IndexUtils.openExternalCredentialsIndex(storageInfo.getGlobalStorageSystem()));
			if (credentials == null) {
				return "Provided account credentials do not exist, please create account credentials '"
						+ accountCredentialsName + "' first";
			}

			// A live check with the resolved URL, username and password; a
			// ConnectorValidationException becomes a returned message, while StorageException
			// still propagates to the caller.
			TfsConnection.validate(credentials.url, credentials.username, credentials.password);
			return null;
		} catch (ConnectorValidationException e) {
			return "Could not validate connection: " + e.getMessage();
		}
	}

	/** Retrieves the credentials for this server. */
	public AccountCredentialsOption getAccountCredentials(IExternalCredentialsProvider credentialsProvider)
			throws StorageException {
		AccountCredentialsOption credentials = credentialsProvider.getAccountCredentials(this.accountCredentialsName);
		if (credentials == null || StringUtils.isEmpty(credentials.url)) {
			// Avoid using the empty account credentials
			return null;
		}
		return credentials;
	}
}
