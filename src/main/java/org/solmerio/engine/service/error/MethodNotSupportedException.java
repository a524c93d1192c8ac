package org.solmerio.engine.service.error;

import org.solmerio.engine.service.core.HttpQuery;

/** A service was called with an HTTP method it does not support (HTTP 405). */
public class MethodNotSupportedException extends ServiceException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MethodNotSupportedException(HttpQuery query) {
		super("Method " + query.getMethod() + " is not supported for " + query.getTarget(), 405);
	}
}
