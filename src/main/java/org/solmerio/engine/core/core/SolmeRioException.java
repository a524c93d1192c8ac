package org.solmerio.engine.core.core;

/** Base exception of the engine's processors and framework. */
public class SolmeRioException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Constructor. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}
}
