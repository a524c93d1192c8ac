/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient;

/** A user name and password. */
public class UsernamePasswordCredentials {

	/** The user name. */
	private final String username;

	/** The password. */
	private final String password;

	/** Constructor. */
	public UsernamePasswordCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password. */
	public String getPassword() {
		return password;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return username;
	}
}
