package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** A repository connector that connects to a Subversion repository at the account's URL and the path suffix. */
public class SVNRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Whether the targets of svn:externals definitions are read as well. */
	@ASolmeRioFieldParameter(parameter = "externals", attribute = "enabled", optional = true, description = "Whether externals are read.")
	public boolean enableExternals;

	/** The patterns of the externals' targets to read. */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport = new IncludeExcludeAntPatternSupport();

	/** Adds a pattern of the externals' targets to read. */
	@ASolmeRioParameter(name = "externals-include", description = "Pattern of included externals.", minOccurrences = 0, maxOccurrences = -1)
	public void addExternalsIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "The ant pattern") String pattern) {
		externalsPatternSupport.addIncludePattern(pattern);
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		AccountCredentialsOption credentials = getAccountCredentials();
		String url = credentials.url;
		if (!StringUtils.isEmpty(pathSuffix)) {
			url = StringUtils.ensureEndsWith(url, "/") + StringUtils.stripPrefix(pathSuffix, "/");
		}
		return createConnection(url, credentials.username, credentials.password, logger);
	}

	/** Creates the connection to the repository at the URL with the credentials. */
	public SVNRepositoryConnection createConnection(String url, String username, String password, ILogger logger)
			throws RepositoryException {
		return new SVNRepositoryConnection(connectionIdentifier, url, username, password, codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, enableExternals, externalsPatternSupport,
				branchPatternSupport, null, logger);
	}
}
