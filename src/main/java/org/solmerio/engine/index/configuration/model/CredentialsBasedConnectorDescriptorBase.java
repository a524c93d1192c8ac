package org.solmerio.engine.index.configuration.model;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for connector descriptors that connect to an external system and
 * access credentials from accounts.
 */
public abstract class CredentialsBasedConnectorDescriptorBase extends
		ConnectorDescriptorBase implements ICredentialsBasedConnectorDescriptor {

	/** An account to access the external system. */
	@AConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** External credentials used by this connector. */
	private ExternalCredentials externalCredentials;

	/** Constructor without an account. */
	protected CredentialsBasedConnectorDescriptorBase(
			IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		super(connectorEnum, connectorType);
	}

	/**
	 * Constructor with the account to use.
	 */
	public CredentialsBasedConnectorDescriptorBase(
			IConnectorEnum<?> connectorEnum, EConnectorType connectorType,
			AccountCredentials accountIdentifier) {
		super(connectorEnum, connectorType);
		this.accountIdentifier = accountIdentifier;
	}

	/**
	 * Initializes the account by loading the external credentials from the accounts database.
	 */
	@Override
	public void init(ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		// Requires accountIdentifier to be set. The constructor without an account leaves it null.
		String credentialsName = accountIdentifier.getAccountIdentifier();
		try {
			externalCredentials = context.getExternalCredentialsProvider()
					.getExternalCredentials(credentialsName);
		} catch (StorageException e) {
			// Storage failures are reported with the account name, and the original exception is
			// kept as the cause.
			throw new ProjectConfigurationException("Unable to load account: " + credentialsName, e);
		}
		// A null result from the provider means no account exists under that name.
		if (externalCredentials == null) {
			throw new ProjectConfigurationException("No such account: " + credentialsName);
		}
	}

	/** Validates the URL and reachability as well as the user name and password. */
	@Override
	public void validate() throws ConnectorValidationException {
		// Relies on init having run. Until then externalCredentials is null.
		String url = externalCredentials.uri;
		if (shouldStripTrailingSlashFromUrl()) {
			url = StringUtils.stripSuffix(url, "/");
		}
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException(
					"Please enter a valid url!");
		}

		// Reachability is checked first, so account details are only validated against a URL that
		// could be connected to.
		testUrlReachable(url);
		validateAccountDetails(url, externalCredentials.username, externalCredentials.password);
	}

	/** Returns the external credentials associated with the account associated with this connector. */
	protected ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/**
	 * Tests if the given URL is reachable.
	 * 
	 * @throws ConnectorValidationException
	 *             if the URL is not reachable.
	 */
	static protected void testUrlReachable(String url)
			throws ConnectorValidationException {
		try {
			// A malformed URL raises MalformedURLException, which is an IOException, so it is
			// reported as "Could not connect to".
			URL testUrl = new URL(url);
			URLConnection connection = testUrl.openConnection();
			connection.connect();
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to: "
					+ url, e);
		}
	}

	/**
	 * Whether to strip any trailing slash from the repository URL. Defaults to false,
	 * which leaves the URL unchanged.
	 */
	protected boolean shouldStripTrailingSlashFromUrl() {
		return false;
	}

	/**
	 * Validates the given account details in the context of the given repository URL.
	 * 
	 * @param url
	 *            The repository URL. This will be the same as the
	 *            {@link ExternalCredentials#uri} except if
	 *            {@link #shouldStripTrailingSlashFromUrl()} causes a trailing slash to be
	 *            removed.
	 * @param username
	 *            The user name of the account.
	 * @param password
	 *            The password of the account.
	 * 
	 * @throws ConnectorValidationException
	 *             in case of invalid account details.
	 */
	protected abstract void validateAccountDetails(String url, String username,
			String password) throws ConnectorValidationException;

	/**
	 * Does nothing, as no configuration data needs to be stored.
	 */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) {
		// The credentials should already exist in the accounts database
	}

	/**
	 * Returns the account identifier establishing the connection to the external
	 * system.
	 */
	@Override
	public String getAccountIdentifier() {
		// Needs accountIdentifier to be non-null, just like init.
		return accountIdentifier.getAccountIdentifier();
	}

}
