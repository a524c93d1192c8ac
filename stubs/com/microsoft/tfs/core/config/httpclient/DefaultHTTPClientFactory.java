/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.config.httpclient;

import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.httpclient.HostConfiguration;
import com.microsoft.tfs.core.httpclient.HttpClient;
import com.microsoft.tfs.core.httpclient.HttpConnectionManager;
import com.microsoft.tfs.core.httpclient.HttpState;
import com.microsoft.tfs.core.httpclient.MultiThreadedHttpConnectionManager;
import com.microsoft.tfs.core.httpclient.params.HttpClientParams;

/** Creates the HTTP clients of a connection in steps that subclasses adapt. */
public class DefaultHTTPClientFactory implements HTTPClientFactory {

	/** Constructor. */
	public DefaultHTTPClientFactory(ConnectionInstanceData connectionInstanceData) {
		// the connection data is passed to each step
	}

	/** {@inheritDoc} */
	@Override
	public HttpClient newHTTPClient(ConnectionInstanceData connectionInstanceData) {
		HttpClient httpClient = createHTTPClient(createConnectionManager(connectionInstanceData), connectionInstanceData);
		configureClientProxy(httpClient, httpClient.getHostConfiguration(), httpClient.getState(),
				connectionInstanceData);
		configureClientParams(httpClient, httpClient.getParams(), connectionInstanceData);
		return httpClient;
	}

	/** Creates the connection manager. */
	public HttpConnectionManager createConnectionManager(ConnectionInstanceData connectionInstanceData) {
		return new MultiThreadedHttpConnectionManager();
	}

	/** Creates the client. */
	public HttpClient createHTTPClient(HttpConnectionManager connectionManager,
			ConnectionInstanceData connectionInstanceData) {
		return new HttpClient(connectionManager);
	}

	/** Configures the proxy of the client; by default none. */
	public void configureClientProxy(HttpClient httpClient, HostConfiguration hostConfiguration, HttpState httpState,
			ConnectionInstanceData connectionInstanceData) {
		// no proxy by default
	}

	/** Configures the parameters of the client; by default none. */
	public void configureClientParams(HttpClient httpClient, HttpClientParams params,
			ConnectionInstanceData connectionInstanceData) {
		// no parameters by default
	}
}
