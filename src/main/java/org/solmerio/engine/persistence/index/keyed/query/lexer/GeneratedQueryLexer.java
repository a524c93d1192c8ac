package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.io.IOException;
import java.io.Reader;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;

/**
 * Lexer of the query language: keywords (case-insensitive) <code>not</code>,
 * <code>and</code>, <code>or</code>, <code>like</code>, <code>in</code>,
 * <code>instate</code>, <code>hasparent</code>; the operators
 * <code>= &lt; &gt; &lt;= &gt;= ~</code> (~ is LIKE); braces, brackets and
 * commas; literals that are plain words (letters, digits, <code>-_.:/*</code>)
 * or quoted with ' or " (backslash escapes the next character).
 */
public class GeneratedQueryLexer {

	/** The input. */
	private final Reader reader;

	/** The current position. */
	private int position = 0;

	/** A character read ahead, -2 if none. */
	private int lookahead = -2;

	/** Constructor. */
	public GeneratedQueryLexer(Reader reader) {
		this.reader = reader;
	}

	/** Returns the next character without consuming it (-1 at the end). */
	private int peek() throws IOException {
		if (lookahead == -2) {
			lookahead = reader.read();
		}
		return lookahead;
	}

	/** Consumes and returns the next character. */
	private int next() throws IOException {
		int c = peek();
		lookahead = -2;
		position++;
		return c;
	}

	/** Returns whether the character belongs to a plain word. */
	private static boolean isWordCharacter(int c) {
		return c >= 0 && (Character.isLetterOrDigit(c) || "-_.:/*".indexOf(c) >= 0);
	}

	/** Returns the next token or <code>null</code> at the end of the input. */
	public QueryToken yyGetNextToken() throws IOException, QueryParsingException {
		while (peek() >= 0 && Character.isWhitespace(peek())) {
			next();
		}
		int start = position;
		int c = next();
		switch (c) {
		case -1:
			return null;
		case '(':
			return new QueryToken(EQueryTokenType.PAREN_OPEN, "(", start);
		case ')':
			return new QueryToken(EQueryTokenType.PAREN_CLOSE, ")", start);
		case '[':
			return new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", start);
		case ']':
			return new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", start);
		case ',':
			return new QueryToken(EQueryTokenType.COMMA, ",", start);
		case '=':
			return new QueryToken(EQueryTokenType.EQUALS, "=", start);
		case '~':
			return new QueryToken(EQueryTokenType.LIKE, "~", start);
		case '<':
		case '>':
			boolean orEqual = peek() == '=';
			if (orEqual) {
				next();
			}
			EQueryTokenType type;
			if (c == '<') {
				type = orEqual ? EQueryTokenType.SMALLER_THAN_OR_EQUAL : EQueryTokenType.SMALLER_THAN;
			} else {
				type = orEqual ? EQueryTokenType.GREATER_THAN_OR_EQUAL : EQueryTokenType.GREATER_THAN;
			}
			return new QueryToken(type, orEqual ? (char) c + "=" : String.valueOf((char) c), start);
		case '\'':
		case '"':
			return readQuoted(c, start);
		default:
			if (!isWordCharacter(c)) {
				throw new QueryParsingException("Unexpected character '" + (char) c + "' at " + start);
			}
			StringBuilder word = new StringBuilder().appendCodePoint(c);
			while (isWordCharacter(peek())) {
				word.appendCodePoint(next());
			}
			return wordToken(word.toString(), start);
		}
	}

	/** Returns the token of a quoted literal whose opening quote was read. */
	private QueryToken readQuoted(int quote, int start) throws IOException, QueryParsingException {
		StringBuilder text = new StringBuilder();
		while (true) {
			int c = next();
			if (c < 0) {
				throw new QueryParsingException("Unterminated quoted literal starting at " + start);
			}
			if (c == quote) {
				return new QueryToken(EQueryTokenType.LITERAL, text.toString(), start);
			}
			if (c == '\\') {
				c = next();
				if (c < 0) {
					throw new QueryParsingException("Unterminated quoted literal starting at " + start);
				}
			}
			text.appendCodePoint(c);
		}
	}

	/** Returns the keyword or literal token of a plain word. */
	private static QueryToken wordToken(String word, int start) {
		switch (word.toLowerCase()) {
		case "not":
			return new QueryToken(EQueryTokenType.NOT, word, start);
		case "and":
			return new QueryToken(EQueryTokenType.AND, word, start);
		case "or":
			return new QueryToken(EQueryTokenType.OR, word, start);
		case "like":
			return new QueryToken(EQueryTokenType.LIKE, word, start);
		case "in":
			return new QueryToken(EQueryTokenType.IN, word, start);
		case "instate":
			return new QueryToken(EQueryTokenType.IN_STATE, word, start);
		case "hasparent":
			return new QueryToken(EQueryTokenType.HAS_PARENT, word, start);
		default:
			return new QueryToken(EQueryTokenType.LITERAL, word, start);
		}
	}
}
