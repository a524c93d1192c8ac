package org.solmerio.engine.service.error;

/** This is thrown whenever the payload that was supplied with an upload was too large. */
public class PayloadTooLargeException extends ServiceException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public PayloadTooLargeException(String message) {
		// 413 is the HTTP status for Payload Too Large. The stack trace is always hidden for this
		// exception.
		super(message, 413);
		setStacktraceHidden(true);
	}

}
