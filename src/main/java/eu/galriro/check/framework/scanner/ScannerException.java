package eu.galriro.check.framework.scanner;

/**
 * Thrown by a scanner for text that no rule of the language recognises.
 */
public class ScannerException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The 0-based line of the unrecognised text. */
	private final int lineNumber;

	/** Constructor. */
	public ScannerException(String message, int lineNumber) {
		super(message);
		this.lineNumber = lineNumber;
	}

	/** Returns the 0-based line of the unrecognised text. */
	public int getLineNumber() {
		return lineNumber;
	}
}
