/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core;

import java.net.URI;

import com.microsoft.tfs.core.clients.commonstructure.CommonStructureClient;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

/** Connection to a team project collection; the stand-in can not connect. */
public class TFSTeamProjectCollection {

	/** Constructor: fails, as no server can be reached. */
	public TFSTeamProjectCollection(URI serverUri, UsernamePasswordCredentials credentials,
			DefaultConnectionAdvisor advisor) {
		throw new TfsUnavailableException();
	}

	/** Returns the configuration server. */
	public TFSTeamProjectCollection getConfigurationServer() {
		throw new TfsUnavailableException();
	}

	/** Closes the connection. */
	public void close() {
		// nothing was opened
	}

	/** Ensures the credentials were accepted. */
	public void ensureAuthenticated() {
		throw new TfsUnavailableException();
	}

	/** Returns the URI of the server. */
	public URI getBaseURI() {
		throw new TfsUnavailableException();
	}

	/** Returns the version control client. */
	public VersionControlClient getVersionControlClient() {
		throw new TfsUnavailableException();
	}

	/** Returns the common structure client. */
	public CommonStructureClient getCommonStructureClient() {
		throw new TfsUnavailableException();
	}

	/** Returns the client of the given type. */
	public Object getClient(Class<?> clientType) {
		throw new TfsUnavailableException();
	}
}
