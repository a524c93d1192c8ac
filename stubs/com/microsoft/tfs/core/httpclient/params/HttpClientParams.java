/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient.params;

import java.util.HashMap;
import java.util.Map;

/** Parameters of an HTTP client, e.g. its user agent. */
public class HttpClientParams {

	/** The parameters by name. */
	private final Map<String, Object> parameters = new HashMap<>();

	/** Sets a parameter. */
	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/** Returns a parameter; null if it is not set. */
	public Object getParameter(String name) {
		return parameters.get(name);
	}
}
