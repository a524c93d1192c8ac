package org.solmerio.lib.commons.filesystem;

import java.util.regex.Pattern;

/**
 * Converts ANT patterns for paths to regular expressions. In an ANT pattern,
 * "*" matches any characters but "/", "?" matches one such character, "**"
 * matches any number of directories, and a pattern ending in "/" matches
 * everything below that directory.
 */
public class AntPatternUtils {

	/**
	 * Returns the regular expression for the ANT pattern, which must match a
	 * whole path (use {@link java.util.regex.Matcher#matches()}). Backslashes
	 * count as "/".
	 */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) {
		String pattern = FileSystemUtils.normalizeSeparators(antPattern);
		if (pattern.endsWith("/")) {
			pattern += "**";
		}
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(.*/)?");
				i += 2;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 1;
			} else if (c == '*') {
				regex.append("[^/]*");
			} else if (c == '?') {
				regex.append("[^/]");
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		int flags = 0;
		if (!caseSensitive) {
			flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		return Pattern.compile(regex.toString(), flags);
	}
}
