package eu.galriro.check.framework.scanner;

import java.io.Serializable;

/**
 * The token created by the scanners of all languages.
 */
public class Token implements IToken, Serializable {

	/** Version used for serialization (the content index stores the tokens and entities of its elements). */
	private static final long serialVersionUID = 1L;

	/** The type. */
	private final ETokenType type;

	/** The offset of the first character. */
	private final int offset;

	/** The 0-based line number. */
	private final int lineNumber;

	/** The text. */
	private final String text;

	/** The id of the origin. */
	private final String originId;

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	public Token(ELanguage language, ETokenType type, int offset, int lineNumber, String text, String originId) {
		this.language = language;
		this.type = type;
		this.offset = offset;
		this.lineNumber = lineNumber;
		this.text = text;
		this.originId = originId;
	}

	/** {@inheritDoc} */
	@Override
	public ETokenType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public String getText() {
		return text;
	}

	/** {@inheritDoc} */
	@Override
	public int getOffset() {
		return offset;
	}

	/** {@inheritDoc} */
	@Override
	public int getEndOffset() {
		return offset + text.length() - 1;
	}

	/** {@inheritDoc} */
	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} */
	@Override
	public String getOriginId() {
		return originId;
	}

	/** {@inheritDoc} */
	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new Token(language, type, offset, lineNumber, text, originId);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + " '" + text + "' (line " + lineNumber + ")";
	}
}
