/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A protocol (http, https) with its socket factory and default port. */
public class Protocol {

	/** The registered protocols by scheme. */
	private static final Map<String, Protocol> PROTOCOLS = new ConcurrentHashMap<>();

	/** The scheme. */
	private final String scheme;

	/** The socket factory. */
	private final ProtocolSocketFactory socketFactory;

	/** The default port. */
	private final int defaultPort;

	/** Constructor. */
	public Protocol(String scheme, ProtocolSocketFactory socketFactory, int defaultPort) {
		this.scheme = scheme;
		this.socketFactory = socketFactory;
		this.defaultPort = defaultPort;
	}

	/** Registers the protocol of a scheme. */
	public static void registerProtocol(String scheme, Protocol protocol) {
		PROTOCOLS.put(scheme, protocol);
	}

	/** Returns the default port. */
	public int getDefaultPort() {
		return defaultPort;
	}

	/** Returns the socket factory. */
	public ProtocolSocketFactory getSocketFactory() {
		return socketFactory;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return scheme;
	}
}
