package org.solmerio.engine.service.shared.client;

/** A call to a remote service failed. */
public class ServiceCallException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceCallException(String message) {
		super(message);
	}

	/** Constructor. */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Constructor for a call answered with an error status; status and body are part of the message. */
	public ServiceCallException(String message, int statusCode, String responseBody) {
		super(message);
	}
}
