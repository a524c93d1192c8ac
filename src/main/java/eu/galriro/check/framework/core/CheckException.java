package eu.galriro.check.framework.core;

/**
 * Thrown when a check can't be prepared or run.
 */
public class CheckException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public CheckException(String message) {
		super(message);
	}

	/** Constructor. */
	public CheckException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
