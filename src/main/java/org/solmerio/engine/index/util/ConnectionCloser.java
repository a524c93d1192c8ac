package org.solmerio.engine.index.util;

import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/** Closes a repository connection when run, e.g. as shutdown hook of a processor. */
public class ConnectionCloser implements Runnable {

	/** The connection to close. */
	private final IRepositoryConnection connection;

	/** The logger for failures. */
	private final ILogger logger;

	/** Constructor. */
	public ConnectionCloser(IRepositoryConnection connection, ILogger logger) {
		this.connection = connection;
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		try {
			connection.close();
		} catch (RepositoryException e) {
			logger.warn("Could not close repository connection " + connection.getConnectionIdentifier() + ": "
					+ e.getMessage(), e);
		}
	}
}
