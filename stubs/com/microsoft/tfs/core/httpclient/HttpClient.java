/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.params.HttpClientParams;

/** The settings of the HTTP client of a connection: connection manager, host (proxy) and parameters. */
public class HttpClient {

	/** The connection manager. */
	private final HttpConnectionManager connectionManager;

	/** The host configuration, holding the proxy. */
	private final HostConfiguration hostConfiguration = new HostConfiguration();

	/** The state (cookies, credentials). */
	private final HttpState state = new HttpState();

	/** The parameters, e.g. the user agent. */
	private final HttpClientParams params = new HttpClientParams();

	/** Constructor. */
	public HttpClient(HttpConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/** Returns the connection manager. */
	public HttpConnectionManager getHttpConnectionManager() {
		return connectionManager;
	}

	/** Returns the host configuration. */
	public HostConfiguration getHostConfiguration() {
		return hostConfiguration;
	}

	/** Returns the state. */
	public HttpState getState() {
		return state;
	}

	/** Returns the parameters. */
	public HttpClientParams getParams() {
		return params;
	}
}
