/*
 * Configures and creates connections to a Gerrit-hosted Git repository. createConnection reads the
 * account credentials and rejects a missing project name. It then builds the base URL with
 * getRepositoryURL and hands that URL to GerritRepositoryConnection, together with the inherited
 * Git options and the ref batch count. The connection appends the project name to that URL. Cookie
 * strings passed through addCookie are collected in a list owned by the instance.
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
 * A processor to create a connection to a Gerrit repository.
 */
@ASolmeRioProcessor(description = "Creates a Gerrit repository connection.")
public class GerritRepositoryConnector extends GitRepositoryConnector {

    /**
     * Parameter and attribute names under which the project name is configured, used by the
     * annotation on projectName.
     */
    public static final String GERRIT_PROJECT_PARAMETER_NAME = "gerrit";

    public static final String GERRIT_PROJECT_ATTRIBUTE_NAME = "project";

    /**
     * Name of the gerrit project
     */
    @ASolmeRioFieldParameter(parameter = GERRIT_PROJECT_PARAMETER_NAME, attribute = GERRIT_PROJECT_ATTRIBUTE_NAME, description = "The name of the Gerrit project to analyze.")
    public String projectName;

    /**
     * Timeout for read operations (including queries) when fetching changes.
     */
    @ASolmeRioFieldParameter(optional = true, parameter = "read", attribute = "timeout", description = "Read timeout (seconds, default = 300).")
    public int readTimeoutSeconds = 360;

  /** Number of batches into which the ref specs are split when fetching. */
  @ASolmeRioFieldParameter(parameter = "ref-batches", attribute = "value", optional = true)
  public int numberOfRefBatches = 1;

    /**
     * Authentication mode for the REST client.
     */
    @ASolmeRioFieldParameter(optional = true, parameter = "authentication", attribute = "mode", description = "Read timeout (seconds, default = 300).")
    public ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

    private final List<String> cookieStringList = new ArrayList<>();

    @Override
    public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
        // Supplies the username, password and base URL used for the connection below.
        AccountCredentialsOption externalCredentials = getAccountCredentials();

        // A null or empty project name fails here, before any URI or connection object is built.
        if (StringUtils.isEmpty(projectName)) {
            throw new RepositoryException("No project given, cannot create Gerrit connection!");
        }

        try {
            // The URL passed in ends with a slash, so the connection can append projectName as a
            // path segment; a base of host/a becomes host/a/ and then host/a/myproject.
            return new GerritRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
                    startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
                    getRepositoryURL(externalCredentials, pathSuffix), externalCredentials.username, externalCredentials.password,
                    getWorkingDirectory(), projectId, projectName, gitInfoIndex, includeSubModules,
                    subModuleRecursionDepth, numberOfRefBatches, getPrivateKeyOption(), logger);
        } catch (URISyntaxException e) {
            // A malformed URI from joining the base URL and project name surfaces as a
            // RepositoryException, the only checked exception this method declares.
            throw new RepositoryException("Could not create Git repository connection", e);
        }
    }

    @ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
    public void addCookie(@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
        // Repeated cookie parameters accumulate in call order, and duplicates are kept.
        cookieStringList.add(cookieString);
    }

    /** Constructs and returns the repository {@link URI} to connect to */
    public static URI getRepositoryURL(AccountCredentialsOption externalCredentials, String pathSuffix) throws RepositoryException {
        URI baseUrl = GitRepositoryConnector.getRepositoryURL(externalCredentials, pathSuffix);
        // Normalizes the base URL to end with a slash so that a project name can later be appended
        // directly.
        String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");

        try {
            return new URI(projectUrl);
        } catch (URISyntaxException e) {
            // Wraps the parse failure so callers only handle RepositoryException.
            throw new RepositoryException(e);
        }
    }
}
