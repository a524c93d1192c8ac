/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core.httpclient.protocol;

/**
 * A protocol (http, https) with its socket factory and default port. The REST requests of the stand-in open their
 * http and https connections themselves, so registered protocols are not kept.
 */
public class Protocol {

	/** Constructor. */
	public Protocol(String scheme, ProtocolSocketFactory socketFactory, int defaultPort) {
		// the requests open their connections themselves
	}

	/** Registers the protocol of a scheme. */
	public static void registerProtocol(String scheme, Protocol protocol) {
		// the requests open their connections themselves
	}
}
