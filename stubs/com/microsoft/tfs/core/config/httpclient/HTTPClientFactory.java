/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.config.httpclient;

import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.httpclient.HttpClient;

/** Creates the HTTP clients of connections. */
public interface HTTPClientFactory {

	/** Creates the HTTP client of the connection. */
	HttpClient newHTTPClient(ConnectionInstanceData connectionInstanceData);
}
