/*
 * Wraps a TFS project collection opened through the SDK, alongside an HTTP connection built from
 * the same address and credentials, and hands out the SDK clients that collection provides. A
 * static counter shared by all instances counts open connections. Constructors raise it before
 * opening the collection, and close lowers it and shuts the SDK down once it reaches zero, so
 * every instance has to be closed for that shutdown to happen.
 */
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

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;

/**
 * Encapsulates a TFS connection of type <code>TFSTeamProjectCollection</code>
 */
public class TfsConnection extends TfsHttpConnection implements AutoCloseable {

	private static int openTfsConnections = 0;
	private TFSTeamProjectCollection connection;

	/** Constructor from server address and credentials. */
	public TfsConnection(URI serverAddress, UsernamePasswordCredentials credentials) {
		super(serverAddress, credentials.getUsername(), credentials.getPassword(),
				TimeoutRetryInterceptor.TimeoutRetryPolicy.NO_RETRY_POLICY);
		try {
			// Counting before the collection is built keeps the counter balanced with close, which
			// also runs when construction fails.
			synchronized (TfsConnection.class) {
				openTfsConnections++;
				connection = new TFSTeamProjectCollection(serverAddress, credentials,
						MelnevoTfsConnectionAdvisor.getInstance());
			}
		} catch (Exception e) {
			// Undoes the increment before rethrowing; the collection may still be null here, which
			// close checks.
			close();
			throw e;
		}
	}

	/** Constructor from external credentials. */
	public TfsConnection(ExternalCredentials externalCredentials) {
		// The URI is parsed before delegation, so a malformed one throws IllegalArgumentException
		// before the counter changes.
		this(URI.create(externalCredentials.uri),
				new UsernamePasswordCredentials(externalCredentials.username, externalCredentials.password));
	}

	@Override
	public void close() {
		try {
			try {
				if (connection != null) {
					// Failures closing the configuration server are swallowed so the collection
					// itself still gets closed.
					connection.getConfigurationServer().close();
				}
			} catch (Exception e) {
				// ignore exceptions when closing
			}
			if (connection != null) {
				connection.close();
			}
		} finally {
			// Runs even when closing the collection throws, so the count still drops and the final
			// shutdown can happen.
			synchronized (TfsConnection.class) {
				openTfsConnections--;
				if (openTfsConnections == 0) {
					// Shut down the TFS SDK once the last connection is closed
					ShutdownManager.getInstance().shutdown();
				}
			}
		}
	}

	/** Closes this connection but ignores <code>tfsConnection == null</code> */
	public static void closeSafely(TfsConnection tfsConnection) {
		if (tfsConnection != null) {
			tfsConnection.close();
		}
	}

	public VersionControlClient getVersionControlClient() {
		return connection.getVersionControlClient();
	}

	public CommonStructureClient getCommonStructureClient() {
		return connection.getCommonStructureClient();
	}

	public TeamService getTeamServiceClient() {
		return (TeamService) connection.getClient(TeamService.class);
	}

	public IIdentityManagementService2 getIdentityManagementServiceClient() {
		return (IIdentityManagementService2) connection.getClient(IIdentityManagementService2.class);
	}

	/** Checks whether username and password are valid for the given URL. Throws if connecting fails. */
	public static void validate(String urlString, String userName, String password) throws ConnectorValidationException {
		try (TfsConnection connection = new TfsConnection(new URI(urlString),
				new UsernamePasswordCredentials(userName, password))) {
			VersionControlClient versionControlClient = connection.getVersionControlClient();
			versionControlClient.getConnection().ensureAuthenticated();
			// Forces a server round trip after authentication so bad credentials or an unreachable
			// server throw here; try-with-resources then closes the probe connection.
			versionControlClient.getLatestChangesetID();
		} catch (URISyntaxException | RuntimeException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
