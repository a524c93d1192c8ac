/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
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
