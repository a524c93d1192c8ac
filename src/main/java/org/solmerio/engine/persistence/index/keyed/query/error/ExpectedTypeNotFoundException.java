package org.solmerio.engine.persistence.index.keyed.query.error;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * An exception indicating that an incomplete query was encountered.
 */
public class ExpectedTypeNotFoundException extends QueryParsingException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The expected keyword. */
	private final EQueryTokenType expectedKeyword;

	/**
	 * Create an exception that {@code expectedKeyword} was expected but
	 * {@code actualToken} was encountered.
	 */
	public ExpectedTypeNotFoundException(EQueryTokenType expectedKeyword, QueryToken actualToken) {
		// actualToken must not be null; it is also kept as the exception's only token, so toString
		// lists it.
		super("Expected keyword <" + expectedKeyword.name() + "> but received " + actualToken.toString()
				+ " instead.", actualToken);
		// Kept so callers can tell which token type would have completed the query.
		this.expectedKeyword = expectedKeyword;
	}

	/** Returns the expected keyword. */
	public EQueryTokenType getExpectedKeyword() {
		return expectedKeyword;
	}

}
