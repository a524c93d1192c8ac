package org.solmerio.engine.core.driver.error;

import org.solmerio.engine.core.core.SolmeRioException;

/** Exception signalling a problem with the environment, e.g. the file system. */
public class EnvironmentException extends SolmeRioException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public EnvironmentException(String message) {
		super(message);
	}

	/** Constructor. */
	public EnvironmentException(String message, Throwable cause) {
		super(message, cause);
	}
}
