package com.melnevo.core.migration;

/** Exception thrown when stored or imported data cannot be migrated to the current version. */
public class MigrationException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public MigrationException(String message) {
		super(message);
	}

	/** Constructor. */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
