package org.solmerio.engine.index.shared;

/** Exception thrown when accessing a repository fails. */
public class RepositoryException extends Exception {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public RepositoryException(String message) {
		super(message);
	}

	/** Constructor. */
	public RepositoryException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
