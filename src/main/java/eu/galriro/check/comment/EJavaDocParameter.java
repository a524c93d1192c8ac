package eu.galriro.check.comment;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.EnumSet;
import java.util.Set;

/**
 * The arguments a JavaDoc tag takes.
 */
public enum EJavaDocParameter {

	/** No argument. */
	NONE,

	/** A name, e.g. of a parameter or exception. */
	NAME,

	/** Free text. */
	TEXT;

	/** The token types opening a nesting in JavaDoc: braces and inline tags. */
	public static final Set<ETokenType> OPENING_TOKEN_TYPES = EnumSet.of(ETokenType.LBRACE,
			ETokenType.JAVADOC_INLINE_TAG);

	/** The token types closing a nesting in JavaDoc. */
	public static final Set<ETokenType> CLOSING_TOKEN_TYPES = EnumSet.of(ETokenType.RBRACE);
}
