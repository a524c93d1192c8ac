package org.solmerio.engine.service.permissions;

import org.solmerio.engine.service.error.ServiceException;

/**
 * The caller is not logged in or lacks a permission needed for the request
 * (HTTP 401).
 */
public class UnauthorizedException extends ServiceException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnauthorizedException(String message) {
		super(message, 401);
		setStacktraceHidden(true);
	}
}
