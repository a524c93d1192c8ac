package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A repository connector that connects to a TFS server.
 */
public class TfsRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** The path casing index. */
	@ASolmeRioFieldParameter(parameter = "path-casing", attribute = "rw-index", description = "The path casing index.")
	public UniformPathCasingIndex uniformPathCasingIndex;

	/** Index holding repository information shared between runs of the connector. */
	@ASolmeRioFieldParameter(parameter = "tfs-repository-infos", attribute = "rw-index", description = "Index holding repository information shared between runs of the connector.")
	public TfsRepositoryInfoIndex repositoryInfoIndex;

	/** Sub paths (relative to the path suffix) in which to look for branches. */
	/* must return the same list as in {@link TfsRepositoryConnectorDescriptor#branchLookupPaths} to avoid validation errors on the client side */
	private final List<String> branchLookupPaths = new ArrayList<>();

	/** Add a path to look for branches within the base directory. */
	@ASolmeRioParameter(name = "branch-lookup-path", description = "", minOccurrences = 0, maxOccurrences = -1)
	public void addBranchLookupPath(@ASolmeRioAttribute(name = "value", description = "") String lookupPath) {
		// Called once per configured branch-lookup-path value. Order is kept and must match the
		// descriptor's list.
		branchLookupPaths.add(lookupPath);
	}

	@Override
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		AccountCredentialsOption credentials = getAccountCredentials();
		URI serverAddress;
		try {
			// The account URL must parse as a URI. The error message repeats the raw value so the
			// configuration can be found.
			serverAddress = new URI(credentials.url);
		} catch (URISyntaxException e) {
			throw new RepositoryException("Invalid URI: " + credentials.url);
		}

		// User name and password come from the account credentials, and the server address from
		// the account URL.
		return new TfsRepositoryConnection(connectionIdentifier, defaultBranchName, serverAddress, pathSuffix,
				branchPathSuffix, branchLookupPaths,
				new UsernamePasswordCredentials(credentials.username, credentials.password), codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport, uniformPathCasingIndex,
				repositoryInfoIndex, logger);
	}
}
