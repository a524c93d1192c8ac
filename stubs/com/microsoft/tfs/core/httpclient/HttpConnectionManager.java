/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;

/** Manager of the HTTP connections of a client. */
public interface HttpConnectionManager {

	/** Returns the parameters. */
	HttpConnectionManagerParams getParams();

	/** Closes all connections. */
	void shutdown();
}
