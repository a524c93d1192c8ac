/*
 * Validates a connector whose credentials come from a globally stored account rather than from its
 * own settings. init takes the credentials provider from the context. validate then looks up the
 * account by its identifier, takes the account's url, and strips a trailing slash from it if the
 * subclass asks for that. It rejects an empty url, opens a connection to the url, and finally
 * passes url, username and password to the subclass's validateAccountDetails.
 */
package org.solmerio.engine.index.configuration.model;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for connector descriptors that support only a fixed set of credentials (i.e. username and
 * password) that are defined globally.
 */
public abstract class AccountBasedConnectorDescriptorBase extends ConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {
	/**
	 * The Account used for this connection.
	 */
	@AConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** Provides the stored accounts (external credentials). */
	private IExternalCredentialsProvider externalCredentialsProvider;

	/**
	 * This constructor leaves accountIdentifier null, and getAccountIdentifier and
	 * getAccountCredentials both dereference it.
	 */
	protected AccountBasedConnectorDescriptorBase(IConnectorEnum connectorEnum, EConnectorType connectorType,
			String url, String description) {
		super(connectorEnum, connectorType, url, description);
	}

	public AccountBasedConnectorDescriptorBase(IConnectorEnum connectorEnum, EConnectorType connectorType,
			String url, String description, AccountCredentials accountIdentifier) {
		super(connectorEnum, connectorType, url, description);
		this.accountIdentifier = accountIdentifier;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Must run before validate(): getAccountCredentials reads the accounts of this provider.
		externalCredentialsProvider = context.getExternalCredentialsProvider();
	}

	/**
	 * Validates the account and connectivity to the server.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		AccountCredentialsOption credentialsOption = getAccountCredentials();

		String url = credentialsOption.url;

		// The emptiness check below runs on the stripped value, not on the url as stored.
		if (shouldStripTrailingSlashFromUrl()) {
			url = StringUtils.stripSuffix(url, "/");
		}

		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}

		// Reachability is checked before the credentials, so a server that cannot be reached is
		// reported as a connection failure rather than a login failure.
		testUrlReachable(url);

		validateAccountDetails(url, credentialsOption.username, credentialsOption.password);
	}

	/** {@inheritDoc} */
	@Override
	public String getAccountIdentifier() {
		return accountIdentifier.getAccountIdentifier();
	}

	protected AccountCredentialsOption getAccountCredentials() throws ConnectorValidationException {
		AccountCredentialsOption credentialsOption;
		try {
			// A storage failure and an unknown account (null result) both surface as
			// ConnectorValidationException, the only checked exception validate declares.
			credentialsOption = externalCredentialsProvider.getAccountCredentials(accountIdentifier.getAccountIdentifier());
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
		if (credentialsOption == null) {
			throw new ConnectorValidationException("No such account: " + accountIdentifier);
		}
		return credentialsOption;
	}

	protected static void testUrlReachable(String url) throws ConnectorValidationException {
		try {
			// A malformed url makes the URL constructor throw MalformedURLException, an
			// IOException, so it gets the same "Could not connect" message; only opening the
			// connection is tested, and no response is read.
			URL testUrl = new URL(url);
			URLConnection connection = testUrl.openConnection();
			connection.connect();
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to: " + url, e);
		}
	}
	
	/**
	 * Defines if the trailing slash should be removed from the url.
	 */
	protected boolean shouldStripTrailingSlashFromUrl() {
		// By default the url is used exactly as stored in the account.
		return false;
	}
	
	/**
	 * Called last, with the url that has already been checked as reachable.
	 */
	protected abstract void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException;

	/**
	 * Stores no data.
	 */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) {
	}

}
