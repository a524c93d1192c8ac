/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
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
