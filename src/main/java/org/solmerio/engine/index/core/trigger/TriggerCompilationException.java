package org.solmerio.engine.index.core.trigger;

/** Thrown if the description of a trigger can not be compiled. */
public class TriggerCompilationException extends Exception {

	/** SVUID */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public TriggerCompilationException(String message) {
		super(message);
	}

	/** Constructor. */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}
}
