package org.solmerio.engine.index.repository.base;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the descriptors of repository connectors that connect with the credentials of a
 * stored account (the external credentials). {@link #init(ConfigurationInitializationContext)}
 * reads the account's URL, user name and password into {@link #url}, {@link #username} and
 * {@link #password}; the connector ({@link AccountBasedRepositoryConnectorBase}) gets the account's
 * name and the path suffix as parameters and reads the credentials itself.
 */
public abstract class AccountBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {

	/** The account used to connect to the repository. */
	@AConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** The path below the account's URL. */
	@AConfigExposed(name = "Path suffix", description = "The path that is appended to the URL of the account.")
	protected String pathSuffix;

	/** The URL of the repository, from the account and the path suffix (set in init). */
	protected String url;

	/** The user name of the account (set in init). */
	protected String username;

	/** The password of the account (set in init). */
	protected String password;

	/** The server options, opened in init. */
	protected ServerOptionIndex serverOptionIndex;

	/** The names of the options not offered for this connector (see {@link #hideOption(String)}). */
	private final Set<String> hiddenOptionNames = new HashSet<>();

	/** Constructor. */
	protected AccountBasedRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String url,
			String description, AccountCredentials accountIdentifier, String pathSuffix, String logoUrl,
			String defaultBranchName) {
		super(connectorType, url, description, logoUrl, defaultBranchName);
		this.accountIdentifier = accountIdentifier;
		this.pathSuffix = pathSuffix;
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		try {
			serverOptionIndex = context.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class, null);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
		if (accountIdentifier == null) {
			throw new ProjectConfigurationException("Please choose an account!");
		}
		AccountCredentialsOption credentials;
		try {
			credentials = AccountBasedRepositoryConnectorBase.getAccountCredentials(
					accountIdentifier.getAccountIdentifier(), context.getExternalCredentialsProvider());
		} catch (RepositoryException e) {
			throw new ProjectConfigurationException(e.getMessage(), e);
		}
		url = credentials.url;
		username = credentials.username;
		password = credentials.password;
		handlePathSuffix();
	}

	/** Appends the path suffix to the account's URL in {@link #url}. */
	protected void handlePathSuffix() {
		if (!StringUtils.isEmpty(pathSuffix) && url != null) {
			url = StringUtils.ensureEndsWith(url, "/") + StringUtils.stripPrefix(pathSuffix, "/");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		trigger.addBlockParameter("account.identifier", accountIdentifier.getAccountIdentifier());
		if (!StringUtils.isEmpty(pathSuffix)) {
			trigger.addBlockParameter("path-suffix.value", pathSuffix);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		return url;
	}

	/** Hides the option with the given name: {@link #getOptions()} no longer offers it. */
	protected void hideOption(String optionName) {
		hiddenOptionNames.add(optionName);
	}

	/** Returns the options of this connector that are not hidden. */
	@Override
	public UnmodifiableList<ConfigOptionDescriptorBase> getOptions() {
		return CollectionUtils.asUnmodifiable(
				CollectionUtils.filter(super.getOptions(), option -> !hiddenOptionNames.contains(option.getName())));
	}

	/** {@inheritDoc} */
	@Override
	public String getAccountIdentifier() {
		return accountIdentifier.getAccountIdentifier();
	}

	/** Returns the path below the account's URL. */
	public String getPathSuffix() {
		return pathSuffix;
	}
}
