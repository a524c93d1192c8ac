package org.solmerio.engine.index.repository.svn;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Reads the content of the changed files of a Subversion repository, connected as the {@link SVNRepositoryConnector}'s parameters say. */
@ASolmeRioProcessor(description = "Updates the content from a Subversion repository.")
public class SVNContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector, set up from the parameters of the block. */
	@ASolmeRioParameterObject
	public SVNRepositoryConnector connector = new SVNRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getLogger());
	}
}
