package org.solmerio.engine.service.shared.client;

/**
 * The address of a server and the credentials (user name and access key)
 * with which a service client calls it.
 */
public class ServerDetails {

	/** The default timeout of service calls in seconds. */
	private static final int DEFAULT_TIMEOUT_SECONDS = 60;

	/** The URL of the server. */
	private final String url;

	/** The user name. */
	private final String username;

	/** The password or access key. */
	private final String password;

	/** Constructor. */
	public ServerDetails(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/** Returns the URL of the server. */
	public String getUrl() {
		return url;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the password or access key. */
	public String getPassword() {
		return password;
	}

	/** Returns the timeout of service calls in seconds. */
	public int getTimeoutSeconds() {
		return DEFAULT_TIMEOUT_SECONDS;
	}
}
