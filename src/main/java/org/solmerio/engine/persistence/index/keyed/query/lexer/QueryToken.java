package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.Objects;

/**
 * A token of a query, consisting of its {@link EQueryTokenType}, its text and
 * its position within the query.
 */
public class QueryToken {

	/** The type of this token. */
	private final EQueryTokenType type;

	/** The token text. */
	private final String text;

	/** The position within the query. */
	private final int position;

	/**
	 * Creates a new instance.
	 */
	public QueryToken(EQueryTokenType type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	/** Indicates that this is simply a special keyword. */
	public boolean isKeywordToken() {
		// Always false here; subclasses may override this.
		return false;
	}

	/** Returns the type. */
	public EQueryTokenType getType() {
		return type;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the position. */
	public int getPosition() {
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// E.g. "4: foo (LITERAL)".
		return position + ": " + text + " (" + type + ")";
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals; keep both in step.
		return Objects.hash(text, position, type);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QueryToken)) {
			return false;
		}
		QueryToken other = (QueryToken) obj;
		// Text is compared null-safely; because of instanceof, a subclass instance with equal
		// fields counts as equal.
		return other.position == position && other.type == type && Objects.equals(text, other.text);
	}
	
}
