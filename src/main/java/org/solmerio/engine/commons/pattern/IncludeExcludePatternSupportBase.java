package org.solmerio.engine.commons.pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Include and exclude patterns for paths or names: a string is included if it
 * matches an include pattern (or there are none) and no exclude pattern.
 */
public abstract class IncludeExcludePatternSupportBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The include patterns as given. */
	protected final List<String> includePatterns = new ArrayList<>();

	/** The exclude patterns as given. */
	protected final List<String> excludePatterns = new ArrayList<>();

	/** The compiled include patterns. */
	private final List<Pattern> includes = new ArrayList<>();

	/** The compiled exclude patterns. */
	private final List<Pattern> excludes = new ArrayList<>();

	/** Compiles a pattern as given to a regular expression. */
	protected abstract Pattern compile(String pattern);

	/** Adds an include pattern. */
	public void addIncludePattern(String pattern) {
		includePatterns.add(pattern);
		includes.add(compile(pattern));
	}

	/** Adds an exclude pattern. */
	public void addExcludePattern(String pattern) {
		excludePatterns.add(pattern);
		excludes.add(compile(pattern));
	}

	/** Returns whether the string is included. */
	public boolean isIncluded(String text) {
		return (includes.isEmpty() || matchesAny(includes, text)) && !matchesAny(excludes, text);
	}

	/** Returns whether a pattern matches the whole string. */
	protected static boolean matchesAny(List<Pattern> patterns, String text) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}
}
