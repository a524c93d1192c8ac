/*
 * Turns the processor's configured fields into a live git connection. createConnection gathers
 * optional account credentials, the working directory stored as a server option, and the parsed
 * repository URL, then passes them with the inherited pattern, date and branching settings to
 * GitRepositoryConnection. Any storage or URL failure becomes a RepositoryException.
 */
package com.melnevo.index.repository.git;

import java.net.MalformedURLException;
import java.net.URL;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Git repository connector. */
@ASolmeRioProcessor(description = "Creates a GIT repository connection.")
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Project id. */
	@ASolmeRioFieldParameter(parameter = "project-id", attribute = "value", optional = true, description = "Id of the project")
	public String projectId = null;

	/** Git repository url. */
	@ASolmeRioFieldParameter(parameter = "repository", attribute = "url", description = "Repository root URL", optional = false)
	public String url;

	/** Branch name. */
	@ASolmeRioFieldParameter(parameter = "git-repository", attribute = "branch", optional = true, description = "Branch name for Git remote repository.")
	public String branchName = null;

	/** Indicates whether sub-modules should also be considered. */
	@ASolmeRioFieldParameter(parameter = "include-sub-modules", attribute = "value", optional = true, description = "Whether to include submodules.")
	public boolean includeSubModules = false;

	/** The recursion depth while analyzing submodules. */
	@ASolmeRioFieldParameter(parameter = "sub-module-recursion-depth", attribute = "value", optional = true, description = "The recursion depth while analyzing submodules.")
	public int subModuleRecursionDepth = 10;

	/** Git Repository Info index. */
	@ASolmeRioFieldParameter(parameter = "git-repository-infos", attribute = "rw-index", description = "Index used for storing meta-information.")
	public GitRepositoryInfoIndex gitInfoIndex;

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection() throws RepositoryException {
		// Credentials are optional, so userName and password stay null when no account is
		// configured and are passed on as null.
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		String userName = null;
		String password = null;

		if (accountCredentials != null) {
			userName = accountCredentials.username;
			password = accountCredentials.password;
		}

		// A null or empty branchName makes the connection use "master", and an empty working
		// directory makes it use the workspace directory. The constructor also resolves the start
		// and end dates or revisions to timestamps, so a bad value fails here with a
		// RepositoryException.
		return new GitRepositoryConnection(connectionIdentifier, codePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport, getRepositoryURL(), userName, password,
				branchName, getWorkingDirectory(), projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth,
				getLogger());
	}

	/** Get configured working directory. */
	private String getWorkingDirectory() throws RepositoryException {
		try {
			ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
			// The option is read from optionIndex under the key "ts.working.directory".
			MelnevoWorkingDirectoryOption workingDirectoryOption = registry.getServerOption("ts.working.directory",
					MelnevoWorkingDirectoryOption.class, optionIndex);
			return workingDirectoryOption.workingDirectory;
		} catch (StorageException e) {
			// A storage failure while reading the option is reported as a missing working
			// directory, keeping the original exception as the cause.
			throw new RepositoryException("No working directory configured. Please configure one under Admin > Settings",
					e);
		}

	}

	/** Returns the repository URL. */
	private URL getRepositoryURL() throws RepositoryException {
		try {
			// new URL needs a protocol Java recognises, so a bare path like "repo.git" is rejected
			// as malformed and wrapped below.
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new RepositoryException(e);
		}
	}

}
