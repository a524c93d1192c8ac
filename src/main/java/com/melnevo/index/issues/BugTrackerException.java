package com.melnevo.index.issues;

/** Exception raised when an issue tracker can not be accessed or answers unexpectedly. */
public class BugTrackerException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message) {
		super(message);
	}

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
