package eu.galriro.check.framework.scanner;

/**
 * A token created by a scanner: a piece of text of one language with its type and position.
 */
public interface IToken {

	/** Returns the type of this token. */
	ETokenType getType();

	/** Returns the text of this token. */
	String getText();

	/** Returns the offset of the first character of this token in the scanned text. */
	int getOffset();

	/** Returns the offset of the last character of this token (inclusive). */
	int getEndOffset();

	/** Returns the 0-based line of the first character of this token. */
	int getLineNumber();

	/** Returns the language of this token. */
	ELanguage getLanguage();

	/** Returns the id of the origin of this token, e.g. the uniform path of the scanned file. */
	String getOriginId();

	/** Creates a new token of the same language. */
	IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId);
}
