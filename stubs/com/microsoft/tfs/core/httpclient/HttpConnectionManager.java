/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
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
