package eu.galriro.check.framework.shallowparser;

/**
 * Thrown when a shallow parser can't be created or run.
 */
public class ShallowParserException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public ShallowParserException(String message) {
		super(message);
	}
}
