package org.solmerio.engine.service.error;

/** No service or resource was found for the requested path. Answered with HTTP status 404. */
public class ServiceNotFoundException extends ServiceException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceNotFoundException(String message) {
		super(message, 404);
	}

	/** Constructor. */
	public ServiceNotFoundException(String message, Throwable cause) {
		super(message, cause, 404);
	}
}
