/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient;

/** A proxy server. */
public class ProxyHost {

	/** The default port of proxies. */
	private static final int DEFAULT_PORT = 80;

	/** The host name. */
	private final String hostName;

	/** The port. */
	private final int port;

	/** Constructor. */
	public ProxyHost(String hostName) {
		this(hostName, DEFAULT_PORT);
	}

	/** Constructor. */
	public ProxyHost(String hostName, int port) {
		this.hostName = hostName;
		this.port = port;
	}

	/** Returns the host name. */
	public String getHostName() {
		return hostName;
	}

	/** Returns the port. */
	public int getPort() {
		return port;
	}
}
