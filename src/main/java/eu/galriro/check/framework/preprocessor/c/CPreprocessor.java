package eu.galriro.check.framework.preprocessor.c;

import java.util.regex.Pattern;

/**
 * Knowledge of the C preprocessor's directives.
 */
public class CPreprocessor {

	/** Matches an include directive; group 1 is the included path (without quotes or brackets). */
	public static final Pattern INCLUDE_PATTERN = Pattern.compile("^\\s*#\\s*include\\s*[<\"]([^>\"]*)[>\"]");
}
