package org.solmerio.engine.service.error;

/**
 * Supertype for all exception that can occur when a service is invoked. This
 * contains the HTTP response codes to be associated with the exception, which
 * is used by subtypes.
 */
public class ServiceException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The HTTP response code. */
	private final int httpResponseCode;

	/** The user associated with this exception. */
	private String user = null;

	/**
	 * Flag indicating whether stacktraces should be hidden instead of returned
	 * to the user.
	 */
	private boolean stackTraceHidden = false;

	/** Constructor */
	public ServiceException(String message, int httpResponseCode) {
		super(message);
		// The response code is fixed at construction; subtypes choose it by what they pass to
		// super.
		this.httpResponseCode = httpResponseCode;
	}

	/** Constructor */
	public ServiceException(String message, Throwable t, int httpResponseCode) {
		super(message, t);
		this.httpResponseCode = httpResponseCode;
	}

	/** Return HTTP response code. */
	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	/**
	 * Get the user associated with this exception, may be {@code null}.
	 */
	public String getUser() {
		// Null unless setUser was called.
		return user;
	}

	/**
	 * Set the user associated with this exception.
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/** see {@link #stackTraceHidden} */
	public void setStacktraceHidden(boolean hide) {
		// Defaults to false, so stack traces are returned unless a subtype or caller hides them.
		stackTraceHidden = hide;
	}

	/** see {@link #stackTraceHidden} */
	public boolean isStackTraceHidden() {
		return stackTraceHidden;
	}
}
