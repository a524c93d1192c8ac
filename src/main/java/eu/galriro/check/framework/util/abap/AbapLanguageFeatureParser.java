package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Locale;

/**
 * Knowledge about ABAP constructs.
 */
public class AbapLanguageFeatureParser {

	/** Returns whether the token may name a variable (ABAP allows keywords as names). */
	public static boolean isPossiblyIdentifier(IToken token) {
		ETokenClass tokenClass = token.getType().getTokenClass();
		return tokenClass == ETokenClass.IDENTIFIER || tokenClass == ETokenClass.KEYWORD;
	}

	/**
	 * Returns the variable name in its normal form: lower case, without the escape character '!'
	 * and the host variable marker '@' of SQL statements.
	 */
	public static String normalizeVariable(String variable) {
		return variable.replaceFirst("^[@!]+", "").toLowerCase(Locale.ROOT);
	}
}
