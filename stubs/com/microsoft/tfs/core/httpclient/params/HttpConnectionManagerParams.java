/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient.params;

import com.microsoft.tfs.core.httpclient.HostConfiguration;

/**
 * Limits and timeouts of the connections of a connection manager. The REST requests of the stand-in pool their
 * connections themselves, so the connect timeout is the one setting they use.
 */
public class HttpConnectionManagerParams {

	/** The connection timeout in milliseconds. */
	private int connectionTimeout;

	/** Sets the maximal number of connections. */
	public void setMaxTotalConnections(int maxTotalConnections) {
		// the requests pool their connections themselves
	}

	/** Sets the maximal number of connections to the host. */
	public void setMaxConnectionsPerHost(HostConfiguration host, int maxConnections) {
		// the requests pool their connections themselves
	}

	/** Sets the connection timeout in milliseconds. */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/** Returns the connection timeout in milliseconds. */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
}
