/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;

/** Connection manager for clients shared by threads; the stand-in opens no connections. */
public class MultiThreadedHttpConnectionManager implements HttpConnectionManager {

	/** The parameters. */
	private final HttpConnectionManagerParams params = new HttpConnectionManagerParams();

	/** {@inheritDoc} */
	@Override
	public HttpConnectionManagerParams getParams() {
		return params;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void shutdown() {
		// no connections are open
	}
}
