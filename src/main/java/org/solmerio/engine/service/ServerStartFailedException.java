package org.solmerio.engine.service;

/** The HTTP server of the {@link ServiceServer} could not be started. */
public class ServerStartFailedException extends RuntimeException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServerStartFailedException(Throwable cause) {
		super("Starting the service server failed: " + cause.getMessage(), cause);
	}
}
