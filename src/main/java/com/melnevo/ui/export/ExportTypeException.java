package com.melnevo.ui.export;

/** Thrown if the type of a field could not be resolved. */
public class ExportTypeException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = -2247305814250469502L;

	/** Constructor. */
	public ExportTypeException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            the message
	 * @param innerException
	 *            will be attached to this exception
	 */
	public ExportTypeException(String message, Exception innerException) {
		// The cause is kept so that, for example, a class loading failure stays in the stack
		// trace.
		super(message, innerException);
	}

}
