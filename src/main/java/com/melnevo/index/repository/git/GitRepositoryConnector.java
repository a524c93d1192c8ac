/*
 * Builds Git repository connections from connector settings. The settings arrive in one of two
 * ways: parameter setup fills the annotated public fields, or the second constructor copies them
 * from a GitRepositoryConnectorDescriptor. createConnection reads the account credentials and
 * derives the repository URI from them and the path suffix. It also looks up the working directory
 * and the optional SSH key in the server options, then passes everything to a new
 * GitRepositoryConnection. Each failed server-option lookup surfaces as a RepositoryException.
 */
package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Git repository connector implementation.
 */
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase {
	/** Id of the project */
	public static final String PROJECT_ID_PARAMETER_NAME = "project-id";

	/**
	 * Block parameter name whose "value" attribute sets includeSubModules; the descriptor's
	 * setCommonParameters writes it from its own flag.
	 */
	public static final String INCLUDE_SUB_MODULES_PARAMETER_NAME = "include-sub-modules";

	public static final String SUB_MODULE_RECURSION_DEPTH_PARAMETER_NAME = "sub-module-recursion-depth";

	/** Id of the ssh private key */
	public static final String GIT_SSH_PRIVATE_KEY_PARAMETER_NAME = "git-ssh-private-key";

	/**
	 * Attribute name used for the SSH key parameter in place of "value".
	 */
	public static final String ID_ATTRIBUTE_NAME = "id";

	/**
	 * These fields are filled from block parameters with the same names, which
	 * GitRepositoryConnectorDescriptor.setCommonParameters writes; when a parameter is absent, the
	 * initializer value stays, so submodules are off and the depth is 10.
	 */
	@ASolmeRioFieldParameter(parameter = PROJECT_ID_PARAMETER_NAME, attribute = "value", optional = true, description = "Id of the project")
	public String projectId = null;

	@ASolmeRioFieldParameter(parameter = INCLUDE_SUB_MODULES_PARAMETER_NAME, attribute = "value", optional = true, description = "Whether to include submodules.")
	public boolean includeSubModules = false;

	@ASolmeRioFieldParameter(parameter = SUB_MODULE_RECURSION_DEPTH_PARAMETER_NAME, attribute = "value", optional = true, description = "The recursion depth while analyzing submodules.")
	public int subModuleRecursionDepth = 10;

	/** Index used for storing meta-information. */
	@ASolmeRioFieldParameter(parameter = "git-repository-infos", attribute = "rw-index", description = "Index used for storing meta-information.")
	public GitRepositoryInfoIndex gitInfoIndex;

	/** Id of the SSH private key. */
	@ASolmeRioFieldParameter(parameter = GIT_SSH_PRIVATE_KEY_PARAMETER_NAME, attribute = ID_ATTRIBUTE_NAME, optional = true, description = "The SSH key to use for this connection.")
	public String sshKeyIdentifier;

	/**
	 * Leaves every field at its initializer so that parameter setup can assign the annotated
	 * fields afterward.
	 */
	public GitRepositoryConnector() {
		// for parameter setup
	}

	/**
	 * Creates a new Git connector.
	 */
	public GitRepositoryConnector(GitRepositoryConnectorDescriptor gitConnectorDescriptor,
			GitRepositoryInfoIndex infoIndex, ServerOptionIndex serverOptionIndex) {
		// Copies the descriptor's settings field by field, so a connector built here needs no
		// parameter setup; the info index and the server option index come from the caller
		// instead.
		this.accountIdentifier = gitConnectorDescriptor.getAccountIdentifier();
		this.branchingEnabled = gitConnectorDescriptor.branchingEnabled;
		this.pathSuffix = gitConnectorDescriptor.getPathSuffix();
		this.connectionIdentifier = gitConnectorDescriptor.getRepositoryIdentifier();
		this.defaultBranchName = gitConnectorDescriptor.getDefaultBranchName();
		this.endDateOrRevision = gitConnectorDescriptor.endRevision;
		this.startDateOrRevision = gitConnectorDescriptor.startRevision;
		this.gitInfoIndex = infoIndex;
		this.includeSubModules = gitConnectorDescriptor.isIncludeSubModules();
		this.optionIndex = serverOptionIndex;
		this.projectId = gitConnectorDescriptor.getProjectId();
		this.sshKeyIdentifier = gitConnectorDescriptor.getPrivateKeyId();
		this.subModuleRecursionDepth = gitConnectorDescriptor.getSubModuleRecursionDepth();

		// Each pattern in the descriptor's four lists goes to the matching base adder; the branch
		// exclude list starts with "_anon.*", which the descriptor's constructor adds.
		gitConnectorDescriptor.branchIncludePatterns.forEach(pattern -> this.addBranchIncludePattern(pattern));
		gitConnectorDescriptor.branchExcludePatterns.forEach(pattern -> this.addBranchExcludePattern(pattern));
		gitConnectorDescriptor.codeIncludePatterns.forEach(pattern -> this.addCodeIncludePattern(pattern));
		gitConnectorDescriptor.codeExcludePatterns.forEach(pattern -> this.addCodeExcludePattern(pattern));
	}

	/**
	 * Builds a new connection on each call. Username and password stay null when no account
	 * credentials are returned. The working-directory and SSH-key lookups happen here, so a
	 * missing option shows up when the connection is created.
	 */
	public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		String userName = null;
		String password = null;
		if (accountCredentials != null) {
			userName = accountCredentials.username;
			password = accountCredentials.password;
		}

		return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
				getRepositoryURL(accountCredentials, pathSuffix), userName, password, getWorkingDirectory(), projectId,
				gitInfoIndex, includeSubModules, subModuleRecursionDepth, getPrivateKeyOption(), logger);
	}

	/**
	 * Tries to fetch the private key option. Throws exception if configured and not available
	 */
	protected Optional<GitPrivateKeyOption> getPrivateKeyOption() throws RepositoryException {
		// A null or empty key id means key authentication is not configured, so no lookup is made.
		if (StringUtils.isEmpty(sshKeyIdentifier)) {
			return Optional.empty();
		}

		try {
			// Looks up the key by its id under the "git.privatekey" multi-option; a storage
			// failure becomes a RepositoryException that names the id.
			return Optional.of(ServerOptionRegistry.getInstance().getServerMultiOption("git.privatekey",
					sshKeyIdentifier, GitPrivateKeyOption.class, optionIndex));
		} catch (StorageException e) {
			throw new RepositoryException("No SSH Key setting found with the id '" + sshKeyIdentifier
					+ "'. Were they deleted?", e);
		}
	}

	/** Tries to fetch the working directory option. Throws exception if not available */
	protected String getWorkingDirectory() throws RepositoryException {
		try {
			// The working directory is one server-wide option, not a per-connector setting; a
			// StorageException is rethrown with a hint to configure it.
			MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry
					.getInstance().getServerOption("ts.working.directory",
							MelnevoWorkingDirectoryOption.class, optionIndex);
			return workingDirectoryOption.workingDirectory;
		} catch (StorageException e) {
			throw new RepositoryException(
					"No working directory configured. Please configure one under Admin > Settings", e);
		}
	}

	/** Converts the given account credentials option and pathSuffix into the Git repository URL. */
	protected static URI getRepositoryURL(AccountCredentialsOption accountCredentials, String pathSuffix)
			throws RepositoryException {
		String url = accountCredentials.url;
		if (!StringUtils.isEmpty(pathSuffix)) {
			url = StringUtils.ensureEndsWith(accountCredentials.url, "/") + StringUtils.stripPrefix(pathSuffix, "/");
		}

		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(url);
		try {
			// A URL with no known protocol prefix that names an existing local path gets the file
			// prefix; any other URL is converted as is, and a URISyntaxException is rethrown as a
			// RepositoryException.
			if (!protocol.isPresent() && new File(url).exists()) {
				return UrlUtils.convertUriFromUrl(EGitProtocol.FILE.getUrlPrefix() + url);
			} else {
				return UrlUtils.convertUriFromUrl(url);
			}
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}
}
