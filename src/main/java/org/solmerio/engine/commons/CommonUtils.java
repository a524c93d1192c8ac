package org.solmerio.engine.commons;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;

/** Utility methods for processor parameters. */
public class CommonUtils {

	/**
	 * Compiles the regular expression.
	 * 
	 * @throws SolmeRioException
	 *             if the expression is invalid.
	 */
	public static Pattern compilePattern(String regex) throws SolmeRioException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw wrapPatternSyntaxException(e);
		}
	}

	/** Returns the exception for an invalid regular expression. */
	public static SolmeRioException wrapPatternSyntaxException(PatternSyntaxException e) {
		return new SolmeRioException("Invalid regular expression '" + e.getPattern() + "': " + e.getDescription(), e);
	}

	/**
	 * Returns the charset of the name.
	 * 
	 * @throws SolmeRioException
	 *             if the charset is unknown.
	 */
	public static Charset obtainEncoding(String name) throws SolmeRioException {
		try {
			return Charset.forName(name);
		} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			throw new SolmeRioException("Unknown encoding: " + name, e);
		}
	}

	/** Returns whether the value equals one of the options. */
	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... options) {
		for (T option : options) {
			if (Objects.equals(value, option)) {
				return true;
			}
		}
		return false;
	}
}
