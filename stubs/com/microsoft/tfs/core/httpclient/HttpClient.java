/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.httpclient;

/** An HTTP client of the TFS SDK. */
public class HttpClient {

	/** The connection manager. */
	private final HttpConnectionManager connectionManager;

	/** Constructor. */
	public HttpClient(HttpConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/** Returns the connection manager. */
	public HttpConnectionManager getHttpConnectionManager() {
		return connectionManager;
	}
}
