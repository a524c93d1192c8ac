/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient;

/** The host (and proxy) of connections. */
public class HostConfiguration {

	/** The configuration that stands for all hosts. */
	public static final HostConfiguration ANY_HOST_CONFIGURATION = new HostConfiguration();

	/** The proxy; null for none. */
	private ProxyHost proxyHost;

	/** Sets the proxy. */
	public void setProxyHost(ProxyHost proxyHost) {
		this.proxyHost = proxyHost;
	}

	/** Returns the proxy; null for none. */
	public ProxyHost getProxyHost() {
		return proxyHost;
	}
}
