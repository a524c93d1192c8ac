/*
 * Holds the connection details for an instance: a URL plus an optional username and API token.
 * Being serializable lets the import index store it. It can make a copy with the token masked, or
 * be turned into the server details object that the client library uses.
 */
package com.melnevo.index.admin.instance_import;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.client.ServerDetails;

public class InstanceCredentials implements Serializable {

	public static final String LOCAL_INSTANCE_URL = "local";

	private static final long serialVersionUID = 1L;
	private final String melnevoUrl;

	@Nullable
	private final String username;

	@Nullable
	private final String apiToken;

	/** Constructor. */
	public InstanceCredentials(String melnevoUrl, String username, String apiToken) {
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.apiToken = apiToken;
	}

	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getApiToken() {
		return apiToken;
	}

	/** Returns a copy of the original credentials without the token. */
	public static InstanceCredentials getWithoutToken(InstanceCredentials original) {
		// Only the token is replaced, by the fixed mask string, so the copy can be shown or passed
		// on without exposing it; URL and username carry over unchanged.
		return new InstanceCredentials(original.melnevoUrl, original.username, "****");
	}

	/** Converts these credentials to a {@link ServerDetails} object. */
	public ServerDetails toServerDetails() {
		return new ServerDetails(melnevoUrl, username, apiToken);
	}
}
