/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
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
