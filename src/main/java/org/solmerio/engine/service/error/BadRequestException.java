package org.solmerio.engine.service.error;

/** A service was called with a missing or malformed parameter or payload. Answered with HTTP status 400. */
public class BadRequestException extends ServiceException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BadRequestException(String message) {
		super(message, 400);
	}

	/** Constructor. */
	public BadRequestException(String message, Throwable cause) {
		super(message, cause, 400);
	}
}
