/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.config;

import java.net.URI;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

/** The server and credentials of a connection. */
public class ConnectionInstanceData {

	/** The server. */
	private final URI serverUri;

	/** The credentials. */
	private final UsernamePasswordCredentials credentials;

	/** Constructor. */
	public ConnectionInstanceData(URI serverUri, UsernamePasswordCredentials credentials) {
		this.serverUri = serverUri;
		this.credentials = credentials;
	}

	/** Returns the server. */
	public URI getServerURI() {
		return serverUri;
	}

	/** Returns the credentials. */
	public UsernamePasswordCredentials getCredentials() {
		return credentials;
	}
}
