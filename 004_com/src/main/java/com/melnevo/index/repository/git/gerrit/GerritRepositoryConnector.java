/*
 * Builds a Gerrit repository connection from the fields the processing framework fills from block
 * parameters, reusing the Git connector's settings and adding a required project name, optional
 * credentials and a URL that always ends in a slash. The descriptor writes the matching parameter
 * names, such as "gerrit.project", "read"/"timeout", "ref-batches"/"value" and one
 * "cookie.cookie-string" per configured cookie, and these reach this class through the annotated
 * fields and addCookie. createConnection reads all of those values at once, so it must run after
 * they are set.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A repository connector that reads content directly from a Gerrit repository.
 */
@ASolmeRioProcessor(description = "Creates a Gerrit repository connection.")
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/**
	 * Name of the {@value #GERRIT_PROJECT_PARAMETER_NAME} parameter.
	 */
	public static final String GERRIT_PROJECT_PARAMETER_NAME = "gerrit";

	/**
	 * Name of the {@value #GERRIT_PROJECT_ATTRIBUTE_NAME} attribute.
	 */
	public static final String GERRIT_PROJECT_ATTRIBUTE_NAME = "project";

	/** The Gerrit project to analyze. */
	@ASolmeRioFieldParameter(parameter = GERRIT_PROJECT_PARAMETER_NAME, attribute = GERRIT_PROJECT_ATTRIBUTE_NAME, description = "The name of the Gerrit project to analyze.")
	public String projectName;

	/** Timeout for reading from the Gerrit server. Default is 6 Minutes. */
	@ASolmeRioFieldParameter(parameter = "read", attribute = "timeout", description = "Read timeout (seconds, default = 300).", optional = true)
	public int readTimeoutSeconds = 6 * 60;

	 /**
     * Indicates that for updates the references maps is fetched in n batches
     */
    @ASolmeRioFieldParameter(parameter = GerritRepositoryConnectorDescriptor.NUMBER_OF_REF_BATCHES_PARAMETER_NAME, attribute = "value", optional = true)
    public int numberOfRefBatches = 1;

	 /** The authentication mode model. */
    @ASolmeRioFieldParameter(parameter = "authentication",
            attribute = GerritRepositoryConnectorDescriptor.REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE,
            description = "Read timeout (seconds, default = 300).", optional = true)
    public ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * private cookies list
	 */
	private final List<String> cookieStringList = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		// Credentials are optional: when getAccountCredentials returns null, user name and
		// password stay null and the connection is built without them.
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		String userName = null;
		String password = null;
		if (accountCredentials != null) {
			userName = accountCredentials.username;
			password = accountCredentials.password;
		}

		// A null or empty project name is rejected before the URL is built, so no connection
		// object is ever created without a project.
		if (StringUtils.isEmpty(projectName)) {
			throw new RepositoryException("No project given, cannot create Gerrit connection!");
		}

		try {
			// The class-qualified call selects this class's getRepositoryURL, which adds the
			// trailing slash, rather than the parent's static method of the same name.
			return new GerritRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
					startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
					GerritRepositoryConnector.getRepositoryURL(accountCredentials, pathSuffix), userName, password,
					getWorkingDirectory(), projectId, projectName, gitInfoIndex, includeSubModules,
					subModuleRecursionDepth, numberOfRefBatches, this.getPrivateKeyOption(), logger);
		} catch (URISyntaxException e) {
			// A malformed URI raised while constructing the connection is wrapped, so callers only
			// have to handle RepositoryException.
			throw new RepositoryException("Could not create Git repository connection", e);
		}
	}

	/**
	 * Adds a cookie.
	 */
	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
		// Each call appends the raw string without parsing it; duplicates and order are kept, and
		// the list only grows for the life of this connector.
		cookieStringList.add(cookieString);
	}

	/**
	 * Returns the Git URL for the given credentials (appended by path suffix if
	 * set), ensuring that it ends with a slash.
	 */
	protected static URI getRepositoryURL(AccountCredentialsOption accountCredentials, String pathSuffix)
			throws RepositoryException {
		// The parent builds the URL from the credentials and appends pathSuffix; any
		// RepositoryException it raises passes through unchanged.
		URI baseUrl = GitRepositoryConnector.getRepositoryURL(accountCredentials, pathSuffix);
		String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");

		try {
			// The string must be parsed again to return a URI; a syntax error here is rethrown as
			// RepositoryException with the original cause.
			return new URI(projectUrl);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}
}
