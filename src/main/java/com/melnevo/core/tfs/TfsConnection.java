package com.melnevo.core.tfs;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.commonstructure.CommonStructureClient;
import com.microsoft.tfs.core.clients.team.TeamService;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.util.shutdown.ShutdownManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.option.AccountCredentialsOption;

/** Represents a connection to the TFS versioning system. */
public class TfsConnection extends TfsHttpConnection implements AutoCloseable {

	/** The number of open TFS connections. */
	private static int openTfsConnections = 0;

	/** The internal client API connection */
	private TFSTeamProjectCollection connection;

	/**
	 * Creates a new connection to the given {@link URI} with the given
	 * {@link UsernamePasswordCredentials}.
	 */
	public TfsConnection(URI serverAddress, UsernamePasswordCredentials credentials) {
		super(serverAddress, credentials.getUsername(), credentials.getPassword(),
				TimeoutRetryInterceptor.TimeoutRetryPolicy.NO_RETRY_POLICY);
		try {
			// The count is raised under the same class lock as construction, so a failed
			// construction is undone by the matching decrement in close().
			synchronized (TfsConnection.class) {
				openTfsConnections++;
				connection = new TFSTeamProjectCollection(serverAddress, credentials,
						MelnevoTfsConnectionAdvisor.getInstance());
			}
		} catch (Exception e) {
			// The collection is still null here, so close() only lowers the count that was already
			// raised.
			close();
			// This compiles without a throws clause because the try body can only throw unchecked
			// exceptions.
			throw e;
		}
	}

	/**
	 * Creates a new connection using the URL and credentials of the given
	 * {@link AccountCredentialsOption}.
	 */
	public TfsConnection(AccountCredentialsOption accountCredentialsOption) {
		// URI.create throws IllegalArgumentException on a malformed URL instead of a checked
		// exception.
		this(URI.create(accountCredentialsOption.url),
				new UsernamePasswordCredentials(accountCredentialsOption.username, accountCredentialsOption.password));
	}
	@Override
	public void close() {
		try {
			try {
				if (connection != null) {
					// The configuration server is closed first. Its failures are swallowed so the
					// collection below is still closed.
					connection.getConfigurationServer().close();
				}
			} catch (Exception e) {
				// We don't care if we can't close the configuration connection
			}
			if (connection != null) {
				connection.close();
			}
		} finally {
			// The decrement sits in finally so the count drops even when closing throws. Every
			// call decrements, so each instance must be closed exactly once.
			synchronized (TfsConnection.class) {
				openTfsConnections--;
				if (openTfsConnections == 0) {
					// the shutdown manager is shared by all connections, so it is
					// only shut down once the last connection has been closed
					ShutdownManager.getInstance().shutdown();
				}
			}
		}
	}

	/** Closes the given {@link TfsConnection} if it is not null. */
	public static void closeSafely(TfsConnection tfsConnection) {
		if (tfsConnection != null) {
			tfsConnection.close();
		}
	}

	/** @see TFSTeamProjectCollection#getVersionControlClient() */
	public VersionControlClient getVersionControlClient() {
		return connection.getVersionControlClient();
	}

	/** @see TFSTeamProjectCollection#getCommonStructureClient() */
	public CommonStructureClient getCommonStructureClient() {
		return connection.getCommonStructureClient();
	}

	/** @see TFSTeamProjectCollection#getClient(Class) */
	public TeamService getTeamServiceClient() {
		return (TeamService) connection.getClient(TeamService.class);
	}

	/** @see TFSTeamProjectCollection#getClient(Class) */
	public IIdentityManagementService2 getIdentityManagementServiceClient() {
		return (IIdentityManagementService2) connection.getClient(IIdentityManagementService2.class);
	}

	/**
	 * Validates the given credentials and throws detailed exception if the
	 * credentials are not valid.
	 */
	public static void validate(String url, String username, String password) throws ConnectorValidationException {
		try {
			try (TfsConnection connection = new TfsConnection(new URI(url),
					new UsernamePasswordCredentials(username, password))) {
				VersionControlClient versionControlClient = connection.getVersionControlClient();
				// Forces the login now instead of on first use, so bad credentials fail inside
				// this method.
				versionControlClient.getConnection().ensureAuthenticated();
				// A real server round trip, so unreachable servers also fail validation.
				versionControlClient.getLatestChangesetID();
			}
		} catch (URISyntaxException | RuntimeException e) {
			// A malformed URL and any client failure both surface as the same validation
			// exception.
			throw new ConnectorValidationException(e);
		}
	}
}
