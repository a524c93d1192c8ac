package org.solmerio.lib.commons.string;

import java.io.Serializable;
import java.util.regex.Pattern;

/** A regular expression and the replacement for its matches (with $1 ... group references). */
public class RegexReplacement implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The pattern. */
	private final Pattern pattern;

	/** The replacement. */
	private final String replacement;

	/**
	 * Constructor.
	 * 
	 * @throws java.util.regex.PatternSyntaxException
	 *             if the regex is invalid.
	 */
	public RegexReplacement(String regex, String replacement) {
		this.pattern = Pattern.compile(regex);
		this.replacement = replacement;
	}

	/** Replaces all matches in the text. */
	public String apply(String text) {
		return pattern.matcher(text).replaceAll(replacement);
	}
}
