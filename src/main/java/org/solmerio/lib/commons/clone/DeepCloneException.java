package org.solmerio.lib.commons.clone;

/** Thrown if an object can't be deep-cloned. */
public class DeepCloneException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public DeepCloneException(String message) {
		super(message);
	}

	/** Constructor. */
	public DeepCloneException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public DeepCloneException(String message, Throwable cause) {
		super(message, cause);
	}
}
