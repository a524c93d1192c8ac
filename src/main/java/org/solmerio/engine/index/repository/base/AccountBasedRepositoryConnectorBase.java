package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class of the connectors to repositories that need an account: holds the parameters of the
 * connection (given to the processors that hold the connector as parameter object) and reads the
 * account's credentials from the stored external credentials.
 */
public abstract class AccountBasedRepositoryConnectorBase implements ISolmeRioParameterObject {

	/** The identifier of the connection. */
	@ASolmeRioFieldParameter(parameter = "connection", attribute = "identifier", description = "The identifier of the connection.")
	public String connectionIdentifier;

	/** The name of the account whose credentials are used. */
	@ASolmeRioFieldParameter(parameter = "account", attribute = "identifier", optional = true, description = "The account used.")
	public String accountIdentifier;

	/** The name of the default branch. */
	@ASolmeRioFieldParameter(parameter = "default-branch", attribute = "name", optional = true, description = "The default branch.")
	public String defaultBranchName;

	/** Whether branches other than the default one are analysed. */
	@ASolmeRioFieldParameter(parameter = "branching-enabled", attribute = "value", optional = true, description = "Whether branching is enabled.")
	public boolean branchingEnabled;

	/** The date or revision the analysis starts at. */
	@ASolmeRioFieldParameter(parameter = "start-revision", attribute = "value", optional = true, description = "The start date or revision.")
	public String startDateOrRevision;

	/** The date or revision the analysis ends at. */
	@ASolmeRioFieldParameter(parameter = "end-revision", attribute = "value", optional = true, description = "The end date or revision.")
	public String endDateOrRevision;

	/** The path below the account's URL. */
	@ASolmeRioFieldParameter(parameter = "path-suffix", attribute = "value", optional = true, description = "The path below the account's URL.")
	public String pathSuffix;

	/** The path below the URL of a branch. */
	@ASolmeRioFieldParameter(parameter = "branch-suffix", attribute = "value", optional = true, description = "The path below the URL of a branch.")
	public String branchPathSuffix;

	/** The server options (working directory, private keys). */
	@ASolmeRioFieldParameter(parameter = ServerOptionIndex.INDEX_NAME, attribute = "r-global", optional = true, description = "The server options.")
	public ServerOptionIndex optionIndex;

	/** The stored external credentials, holding the accounts. */
	@ASolmeRioFieldParameter(parameter = ExternalCredentialsIndex.INDEX_NAME, attribute = "r-global", optional = true, description = "The external credentials.")
	public ExternalCredentialsIndex externalCredentialsIndex;

	/** The patterns of the included code paths. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport = new IncludeExcludeAntPatternSupport();

	/** The patterns of the included branches. */
	protected final IncludeExcludeRegexSupport branchPatternSupport = new IncludeExcludeRegexSupport();

	/** Adds a pattern of included code paths. */
	@ASolmeRioParameter(name = "code-include", description = "Pattern of included files.")
	public void addCodeIncludePattern(@ASolmeRioAttribute(name = "pattern", description = "The ant pattern") String pattern) {
		codePatternSupport.addIncludePattern(pattern);
	}

	/** Adds a pattern of excluded code paths. */
	@ASolmeRioParameter(name = "code-exclude", description = "Pattern of excluded files.")
	public void addCodeExcludePattern(@ASolmeRioAttribute(name = "pattern", description = "The ant pattern") String pattern) {
		codePatternSupport.addExcludePattern(pattern);
	}

	/** Adds a pattern of included branches. */
	@ASolmeRioParameter(name = "branch-include", description = "Pattern of included branches.")
	public void addBranchIncludePattern(@ASolmeRioAttribute(name = "pattern", description = "The regex") String pattern) {
		branchPatternSupport.addIncludePattern(pattern);
	}

	/** Adds a pattern of excluded branches. */
	@ASolmeRioParameter(name = "branch-exclude", description = "Pattern of excluded branches.")
	public void addBranchExcludePattern(@ASolmeRioAttribute(name = "pattern", description = "The regex") String pattern) {
		branchPatternSupport.addExcludePattern(pattern);
	}

	/** Returns the credentials of the account of this connector. */
	protected AccountCredentialsOption getAccountCredentials() throws RepositoryException {
		return getAccountCredentials(accountIdentifier, externalCredentialsIndex);
	}

	/** Returns the external credentials of the account of this connector. */
	protected ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			ExternalCredentials credentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);
			if (credentials == null) {
				throw new RepositoryException("No such account: " + accountIdentifier);
			}
			return credentials;
		} catch (StorageException e) {
			throw new RepositoryException("Could not read the credentials of account " + accountIdentifier, e);
		}
	}

	/** Returns the credentials of the given account from the given stored external credentials. */
	public static AccountCredentialsOption getAccountCredentials(String accountIdentifier,
			IExternalCredentialsProvider credentialsProvider) throws RepositoryException {
		try {
			AccountCredentialsOption credentials = credentialsProvider.getAccountCredentials(accountIdentifier);
			if (credentials == null) {
				throw new RepositoryException("No such account: " + accountIdentifier);
			}
			return credentials;
		} catch (StorageException e) {
			throw new RepositoryException("Could not read the credentials of account " + accountIdentifier, e);
		}
	}

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createConnection(ILogger logger) throws RepositoryException;
}
