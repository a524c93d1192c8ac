package org.solmerio.engine.service.error;

/** A precondition of a service call is not met. Answered with HTTP status 412. */
public class PreconditionFailedException extends ServiceException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PreconditionFailedException(String message) {
		super(message, 412);
	}

	/** Constructor. */
	public PreconditionFailedException(String message, Throwable cause) {
		super(message, cause, 412);
	}
}
