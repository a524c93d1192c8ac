package org.solmerio.engine.persistence.index.keyed.query.error;

/** Exception indicating that a query cannot be compiled. */
public class QueryCompilationException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Creates a compilation exception with the provided message.
	 */
	public QueryCompilationException(String message) {
		// Carries no tokens and is not a QueryParsingException, so handlers for parsing errors do
		// not catch it.
		super(message);
	}

}
