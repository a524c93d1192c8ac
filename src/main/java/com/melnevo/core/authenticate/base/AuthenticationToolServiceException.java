package com.melnevo.core.authenticate.base;

/** Exception thrown when the communication with an authentication tool (e.g. an LDAP server) fails. */
public class AuthenticationToolServiceException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public AuthenticationToolServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	public AuthenticationToolServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
