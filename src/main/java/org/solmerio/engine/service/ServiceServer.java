package org.solmerio.engine.service;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.run.IndexRunnableBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceMainHandler;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Main class that launches the server.
 */
public class ServiceServer extends IndexRunnableBase {

	/** The logger for this class */
	private static final Logger LOGGER = Logger
			.getLogger(ServiceServer.class);

	/** The hostname the server is bound to. */
	private final String hostname;

	/** The port the server is listening on. */
	private final int port;

	/**
	 * URL prefix for all services. Always ends with a slash, except if empty.
	 */
	private final String urlPrefix;

	/** The Jetty server instance (needed for stopping). */
	private Server server;

	/** The server configuration. */
	private final ServerConfiguration serverConfiguration;

	/**
	 * Initialize the server.
	 *
	 * @param port
	 *            the port the server should listen on.
	 */
	public ServiceServer(int port, ServerConfiguration serverConfiguration) {
		this(port, "", null, serverConfiguration);
	}

	/**
	 * Initialize the server.
	 *
	 * @param port
	 *            the port the server should listen on.
	 * @param urlPrefix
	 *            the URL prefix to use for this server
	 */
	public ServiceServer(int port, String urlPrefix,
			ServerConfiguration serverConfiguration) {
		this(port, urlPrefix, null, serverConfiguration);
	}

	/**
	 * Initialize the server.
	 *
	 * @param port
	 *            the port the server should listen on.
	 * @param urlPrefix
	 *            the URL prefix to use for this server
	 * @param hostname
	 *            the host the server should listen on.
	 */
	public ServiceServer(int port, String urlPrefix, String hostname,
			ServerConfiguration serverConfiguration) {
		this.port = port;
		this.hostname = hostname;

		// Normalizes to "no leading slash, trailing slash unless empty", e.g. "/api" becomes
		// "api/", and "/" becomes "".
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");
		if (!urlPrefix.endsWith("/") && !urlPrefix.isEmpty()) {
			urlPrefix += "/";
		}
		this.urlPrefix = urlPrefix;

		this.serverConfiguration = serverConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		// A new Server is created on each call, and stopServer only stops the most recent one.
		server = new Server();

		// 0 is a reserved value for disabling the HTTP port
		if (port != 0) {
			HttpConfiguration httpConfiguration = new HttpConfiguration();

			// Jetty uses the secure port to redirect plain-port requests that need confidential
			// transport (see createHandler) to HTTPS.
			if (serverConfiguration.isHttpsConfigured()) {
				httpConfiguration.setSecurePort(serverConfiguration
						.getHttpsPort());
			}

			ServerConnector httpConnector = new ServerConnector(server,
					new ConnectionFactory[] { new HttpConnectionFactory(httpConfiguration) });
			httpConnector.setPort(port);

			// A null hostname leaves the host unset, so Jetty binds to all interfaces.
			if (hostname != null) {
				httpConnector.setHost(hostname);
			}

			server.addConnector(httpConnector);
		}

		// The HTTPS connector is independent of the HTTP one, so port 0 with HTTPS configured
		// gives an HTTPS-only server. Without HTTPS, port 0 adds no connector.
		if (serverConfiguration.isHttpsConfigured()) {
			HTTPSUtils.enableHTTPS(server, serverConfiguration);
		}

		// Any failure while building the handler or starting Jetty is logged as fatal and
		// rethrown, so the caller sees a failed start instead of a silent one.
		try {
			server.setHandler(createHandler());
			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: "
					+ e.getMessage(), e);
			throw new ServerStartFailedException(e);
		}
	}

	/** Create servlet handler */
	private Handler createHandler() throws StorageException {
		GzipHandler gzipHandler = new GzipHandler();
		gzipHandler.setHandler(new ServiceMainHandler(storageSystemProvider,
				specLoader, urlPrefix, serverConfiguration, lockProvider,
				messageBroker));

		// With HTTPS, every path requires confidential transport. The security handler is
		// outermost, so the check runs before gzip and the service handler.
		if (serverConfiguration.isHttpsConfigured()) {
			Constraint constraint = new Constraint();
			constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);

			ConstraintMapping constraintMapping = new ConstraintMapping();
			constraintMapping.setConstraint(constraint);
			constraintMapping.setPathSpec("/*");

			ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
			securityHandler.setConstraintMappings(
					new ConstraintMapping[] { constraintMapping });
			securityHandler.setHandler(gzipHandler);

			return securityHandler;
		}

		return gzipHandler;
	}

	/** Stops the server. */
	public void stopServer() throws Exception {
		// Does nothing if startDemons never ran.
		if (server != null) {
			server.stop();
		}
	}

	/** Return an URL path prefix that should be appended for all servlets. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

}
