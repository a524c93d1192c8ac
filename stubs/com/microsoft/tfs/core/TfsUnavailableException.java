/*
 * Stand-in for the TFS SDK (com.microsoft.tfs), which no package registry serves. It lets the TFS code
 * of the project compile and run: connecting to a TFS server is not possible with it, every connection
 * attempt fails with TfsUnavailableException.
 */
package com.microsoft.tfs.core;

/** Thrown by the stand-in at every attempt to reach a TFS server. */
public class TfsUnavailableException extends RuntimeException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public TfsUnavailableException() {
		super("The TFS client library is not available (stand-in); TFS servers can not be reached.");
	}
}
