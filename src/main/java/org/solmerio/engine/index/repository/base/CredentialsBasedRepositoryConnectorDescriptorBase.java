package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the descriptors of repository connectors that connect with stored external
 * credentials (accounts of the external credentials index). {@link #init(ConfigurationInitializationContext)}
 * loads the credentials of the account into {@link #url}, {@link #username} and {@link #password}.
 */
public abstract class CredentialsBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {

	/** The account used to connect to the repository. */
	@AConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** The path below the account's URL. */
	@AConfigExposed(name = "Path suffix", description = "The path that is appended to the URL of the account.")
	protected String pathSuffix;

	/** The URL of the account (set in init). */
	protected String url;

	/** The user name of the account (set in init). */
	protected String username;

	/** The password of the account (set in init). */
	protected String password;

	/** The name of the default branch where none is configured. */
	private final String defaultBranchNameDefaultValue;

	/** Constructor taking URL, description and logo from the connector type. */
	protected CredentialsBasedRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
			String defaultBranchName) {
		super(connectorType, connectorType.getWebsiteUrl(), connectorType.getDescription(), connectorType.getLogoUrl(),
				defaultBranchName);
		this.defaultBranchNameDefaultValue = defaultBranchName;
	}

	/** Loads the credentials of the account from the external credentials of the context. */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		if (accountIdentifier == null) {
			throw new ProjectConfigurationException("Please choose an account!");
		}
		String credentialsName = accountIdentifier.getAccountIdentifier();
		ExternalCredentials credentials;
		try {
			credentials = context.getExternalCredentialsProvider().getExternalCredentials(credentialsName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Unable to load account: " + credentialsName, e);
		}
		if (credentials == null) {
			throw new ProjectConfigurationException("No such account: " + credentialsName);
		}
		url = credentials.uri;
		username = credentials.username;
		password = credentials.password;
		handlePathSuffix();
	}

	/** Appends the path suffix to the account's URL in {@link #url}. */
	protected void handlePathSuffix() {
		if (!StringUtils.isEmpty(pathSuffix) && url != null) {
			url = concatenateAllNonEmpty(url, pathSuffix);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		trigger.addBlockParameter("account.identifier", getAccountIdentifier());
		if (!StringUtils.isEmpty(pathSuffix)) {
			trigger.addBlockParameter("path-suffix.value", pathSuffix);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getDefaultBranchNameDefaultValue() {
		return defaultBranchNameDefaultValue;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		return url;
	}

	/** {@inheritDoc} */
	@Override
	public String getAccountIdentifier() {
		return accountIdentifier.getAccountIdentifier();
	}

	/**
	 * Joins the non-empty parts with single slashes, e.g. ("http://host/", "repo", "/a/b") gives
	 * "http://host/repo/a/b".
	 */
	protected static String concatenateAllNonEmpty(String... parts) {
		List<String> nonEmptyParts = new ArrayList<>();
		for (String part : parts) {
			if (StringUtils.isEmpty(part)) {
				continue;
			}
			if (!nonEmptyParts.isEmpty()) {
				part = StringUtils.stripPrefix(part, "/");
			}
			nonEmptyParts.add(StringUtils.stripSuffix(part, "/"));
		}
		return StringUtils.concat(nonEmptyParts, "/");
	}
}
