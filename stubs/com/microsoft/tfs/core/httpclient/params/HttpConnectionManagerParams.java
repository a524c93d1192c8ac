/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient.params;

import java.util.HashMap;
import java.util.Map;

import com.microsoft.tfs.core.httpclient.HostConfiguration;

/** Limits and timeouts of the connections of a connection manager. */
public class HttpConnectionManagerParams {

	/** The maximal number of connections. */
	private int maxTotalConnections;

	/** The maximal number of connections per host. */
	private final Map<HostConfiguration, Integer> maxConnectionsPerHost = new HashMap<>();

	/** The connection timeout in milliseconds. */
	private int connectionTimeout;

	/** Sets the maximal number of connections. */
	public void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}

	/** Returns the maximal number of connections. */
	public int getMaxTotalConnections() {
		return maxTotalConnections;
	}

	/** Sets the maximal number of connections to the host. */
	public void setMaxConnectionsPerHost(HostConfiguration host, int maxConnections) {
		maxConnectionsPerHost.put(host, maxConnections);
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
