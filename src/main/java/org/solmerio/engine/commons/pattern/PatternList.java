package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;
import java.util.regex.Pattern;

/** A list of regular expressions that strings are matched against. */
public class PatternList extends ArrayList<Pattern> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor for an empty list. */
	public PatternList() {
		// empty
	}

	/** Constructor for a list of one regular expression. */
	public PatternList(String regex) {
		this(Pattern.compile(regex));
	}

	/** Constructor for a list of one pattern. */
	public PatternList(Pattern pattern) {
		add(pattern);
	}

	/** Returns whether one of the patterns matches the whole string. */
	public boolean matchesAny(String text) {
		for (Pattern pattern : this) {
			if (pattern.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether one of the patterns is found in the string. */
	public boolean findsAnyIn(String text) {
		for (Pattern pattern : this) {
			if (pattern.matcher(text).find()) {
				return true;
			}
		}
		return false;
	}
}
