/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.config;

import java.util.Locale;
import java.util.TimeZone;

import com.microsoft.tfs.core.config.httpclient.HTTPClientFactory;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;

/** Provides the HTTP clients and the persistence of connections; the project supplies both. */
public abstract class DefaultConnectionAdvisor {

	/** Constructor. */
	public DefaultConnectionAdvisor(Locale locale, TimeZone timeZone) {
		// locale and time zone only matter for server communication, which the stand-in has not
	}

	/** Returns the factory of the HTTP clients of a connection. */
	public abstract HTTPClientFactory getHTTPClientFactory(ConnectionInstanceData instanceData);

	/** Returns the persistence of a connection. */
	public abstract PersistenceStoreProvider getPersistenceStoreProvider(ConnectionInstanceData instanceData);
}
