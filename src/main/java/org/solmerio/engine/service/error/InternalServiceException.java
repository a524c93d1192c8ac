package org.solmerio.engine.service.error;

/** A service failed internally. Answered with HTTP status 500. */
public class InternalServiceException extends ServiceException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InternalServiceException(String message) {
		super(message, 500);
	}

	/** Constructor. */
	public InternalServiceException(String message, Throwable cause) {
		super(message, cause, 500);
	}

	/** Constructor. */
	public InternalServiceException(Throwable cause) {
		super(cause.getMessage(), cause, 500);
	}
}
