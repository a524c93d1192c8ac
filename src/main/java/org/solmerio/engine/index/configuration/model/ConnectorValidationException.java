package org.solmerio.engine.index.configuration.model;

/** Exception thrown if the validation of a connector against its remote service fails. */
public class ConnectorValidationException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConnectorValidationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ConnectorValidationException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public ConnectorValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
