package com.melnevo.index.gitbridge;

/** Exception raised when exported data can not be imported into the Git repository of the Git bridge. */
public class GitBridgeException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GitBridgeException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** Constructor. */
	public GitBridgeException(String message, Throwable cause) {
		super(message, cause);
	}
}
