package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for query parsing exceptions. Includes references to the tokens that
 * were being parsed at the time when the exception occurred. When converting
 * this exception to a string, information from the tokens will be included.
 */
public class QueryParsingException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The tokens which were being parsed at the time when this exception occurred. */
	private final List<? extends QueryToken> tokens;

	/** Construct an exception while parsing a list of tokens. */
	public QueryParsingException(String message, List<? extends QueryToken> tokens) {
		super(message);
		// Stored without copying, so toString reflects the list's state when it is called.
		this.tokens = tokens;
	}

	/** Construct an exception while parsing a few tokens. */
	public QueryParsingException(String message, QueryToken... tokens) {
		// Passing no tokens gives an empty list, so toString adds no token suffix.
		this(message, Arrays.asList(tokens));
	}

	/**
	 * Constructs an exception wrapping a different cause. The {@link #tokens} will
	 * be empty.
	 */
	public QueryParsingException(String message, Throwable cause) {
		super(message, cause);

		// A wrapped cause carries no tokens, so toString shows only the message.
		this.tokens = Collections.emptyList();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return super.toString() + getTokensString();
	}

	/** Generates a string out of the tokens. */
	private String getTokensString() {
		// Without tokens, the output equals plain Exception.toString.
		if (tokens.isEmpty()) {
			return "";
		}

		// E.g. tokens at 0 and 6 give "\nTokens encountered: 0: a (LITERAL), 6: b (LITERAL)".
		return "\nTokens encountered: " + StringUtils.concat(tokens, ", ");
	}

}
