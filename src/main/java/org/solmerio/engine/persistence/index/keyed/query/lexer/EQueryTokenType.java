package org.solmerio.engine.persistence.index.keyed.query.lexer;

/**
 * Enum representing the available query token types.
 */
public enum EQueryTokenType {

	/* Keywords */
	NOT, AND, OR,
	
	/* Comparisons */
	EQUALS, SMALLER_THAN, GREATER_THAN, SMALLER_THAN_OR_EQUAL, GREATER_THAN_OR_EQUAL, LIKE, IN,

	/* Braces */
	PAREN_OPEN, PAREN_CLOSE, BRACKET_OPEN, BRACKET_CLOSE,

	/* Others */
	COMMA,

	/* Data */
	LITERAL,

	/* Further keywords */
	IN_STATE, HAS_PARENT

}
