/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves: its version-control and
 * identity calls answer from a TFS server through the server's REST API (java.net.http, JSON with gson), at
 * the collection URL a connection is given.
 */
package com.microsoft.tfs.core;

/** Thrown where a TFS server can not be reached, refuses the credentials or answers a request with an error. */
public class TfsUnavailableException extends RuntimeException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public TfsUnavailableException(String message) {
		super(message);
	}

	/** Constructor. */
	public TfsUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
