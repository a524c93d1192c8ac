package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Utility constants for tokens.
 */
public class TokenUtils {

	/**
	 * The token types whose texts are compared case-sensitively even in case-insensitive
	 * languages: literals and comments.
	 */
	public static final Set<ETokenType> ALWAYS_CASE_SENSITIVE_TOKEN_TYPES = Collections.unmodifiableSet(
			EnumSet.of(ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL, ETokenType.DOCUMENTATION_COMMENT,
					ETokenType.END_OF_LINE_COMMENT, ETokenType.TRADITIONAL_COMMENT));
}
