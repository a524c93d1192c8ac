package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates a Gerrit repository connection.
 */
@ASolmeRioProcessor(description = "Creates a Gerrit repository connection.")
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/** Parameter name for Gerrit-specific options. */
	public static final String GERRIT_PROJECT_PARAMETER_NAME = "gerrit";

	/** Attribute name for the Gerrit project name. */
	public static final String GERRIT_PROJECT_ATTRIBUTE_NAME = "project";

	/**
	 * Field indicating the index used for storing project meta-information.
	 */
	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "rw-index", description = "Index used for storing project meta-information.")
	public ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/**
	 * The name of the Gerrit project to analyze.
	 */
	@ASolmeRioFieldParameter(parameter = GERRIT_PROJECT_PARAMETER_NAME, attribute = GERRIT_PROJECT_ATTRIBUTE_NAME, description = "The name of the Gerrit project to analyze.")
	public String projectName;

	/** Timeout in seconds. */
	@ASolmeRioFieldParameter(parameter = "read", attribute = "timeout", optional = true, description = "Read timeout (seconds, default = 300).")
	public int readTimeoutSeconds = 360;

	/** Controls the authentication mode of the REST client. */
	@ASolmeRioFieldParameter(parameter = "authentication", attribute = "mode", optional = true, description = "Read timeout (seconds, default = 300).")
	public ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * A list of cookies, which are used to add authentication information to outgoing
	 * requests
	 */
	private final List<String> cookieStringList = new ArrayList<>();

	/**
	 * Missing credentials leave the user name and password null instead of failing.
	 */
	@Override
	protected IRepositoryConnection createConnection() throws RepositoryException {
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		String userName = null;
		String password = null;
		if (accountCredentials != null) {
			userName = accountCredentials.username;
			password = accountCredentials.password;
		}

		// An empty or null Gerrit project name stops the connection from being built.
		if (StringUtils.isEmpty(projectName)) {
			throw new RepositoryException("No project given, cannot create Gerrit connection!");
		}

		try {
			// The project name is escaped as a single path segment, so "team/app" becomes
			// "team%2Fapp" and a space becomes "%20".
			return new GerritRepositoryConnection(connectionIdentifier, codePatternSupport, startDateOrRevision,
					endDateOrRevision, branchingEnabled, branchPatternSupport, getRepositoryURL(), userName, password,
					branchName, getWorkingDirectory(), projectId, UrlEscapers.urlPathSegmentEscaper().escape(projectName),
					gitInfoIndex, includeSubModules, subModuleRecursionDepth, cookieStringList, readTimeoutSeconds,
					authenticationMode, getLogger());
		} catch (MalformedURLException e) {
			throw new RepositoryException("Could not create Git repository connection", e);
		}
	}

	/**
	 * Add a cookie to the list of cookies used to add authentication information to
	 * outgoing requests
	 *
	 * @param cookieString
	 *            The cookie string that contains the cookie-name as well s further
	 *            information about the cookie like: value,path, domain...
	 */
	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
		// Cookies accumulate in call order, duplicates included, and are passed to every
		// connection created afterwards.
		cookieStringList.add(cookieString);
	}

	/**
	 * Enforces Gerrit URL to end with "/".
	 */
	@Override
	protected URL getRepositoryURL() throws RepositoryException {
		URL baseUrl = super.getRepositoryURL();
		String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");
		try {
			return new URL(projectUrl);
		} catch (MalformedURLException e) {
			throw new RepositoryException(e);
		}
	}

}
