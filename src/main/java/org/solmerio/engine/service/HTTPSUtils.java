/*
 * Adds an HTTPS listener to an existing Jetty server, built entirely from the server
 * configuration, and registers it next to any connectors the server already has. The key store,
 * password and alias configure the SSL context. A secure HTTP configuration then describes the
 * requests, and the connector chains TLS decryption in front of HTTP/1.1 handling on the
 * configured port and optional host.
 */
package org.solmerio.engine.service;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.solmerio.engine.service.config.ServerConfiguration;

/** Adds an HTTPS connector to the Jetty server of the {@link ServiceServer}. */
public class HTTPSUtils {

	/**
	 * Adds an HTTPS connector on the configured HTTPS port, using the
	 * configured key store and certificate alias.
	 */
	public static void enableHTTPS(Server server, ServerConfiguration serverConfiguration) {
		// The key store at this path must hold a certificate under the configured alias, which
		// selects the certificate the server presents.
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		sslContextFactory.setKeyStorePath(serverConfiguration.getKeyStorePath());
		sslContextFactory.setKeyStorePassword(serverConfiguration.getKeyStorePassword());
		sslContextFactory.setCertAlias(serverConfiguration.getCertificateAlias());

		HttpConfiguration httpsConfiguration = new HttpConfiguration();
		// With the SecureRequestCustomizer, requests on this connector are marked secure and carry
		// the TLS session details, and their scheme and port are taken from these settings.
		httpsConfiguration.setSecureScheme("https");
		httpsConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
		httpsConfiguration.addCustomizer(new SecureRequestCustomizer());

		// The SSL factory decrypts and hands the bytes on to the protocol named by its second
		// argument, which must match the next factory, here HTTP/1.1.
		ServerConnector httpsConnector = new ServerConnector(server,
				new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(httpsConfiguration));
		httpsConnector.setPort(serverConfiguration.getHttpsPort());
		// With a null host, Jetty listens on all interfaces.
		if (serverConfiguration.getBindHostname() != null) {
			httpsConnector.setHost(serverConfiguration.getBindHostname());
		}
		server.addConnector(httpsConnector);
	}
}
