package org.solmerio.lib.commons.string;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.PairList;

/** Utility methods for strings. */
public class StringUtils {

	/** The line separator of this platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** Line break ("carriage return") used to join lines of text. */
	public static final String CR = "\n";

	/** The empty string. */
	private static final String EMPTY_STRING = "";

	/** Pattern matching any line break (Windows, Unix, old Mac). */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\r|\n");

	/** Characters used by {@link #randomString(int)}. */
	private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** Random source of {@link #randomString(int)}. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Digits of hexadecimal numbers. */
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/** Returns whether the string is null, empty or only whitespace. */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	/** Returns the empty string if the text is null, else the text. */
	public static String emptyIfNull(String text) {
		return defaultIfNull(text, EMPTY_STRING);
	}

	/** Returns null if the text is empty (see {@link #isEmpty(String)}), else the text. */
	public static String nullIfEmpty(String text) {
		if (isEmpty(text)) {
			return null;
		}
		return text;
	}

	/** Returns the default value if the text is null, else the text. */
	public static String defaultIfNull(String text, String defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		return text;
	}

	/** Returns the UTF-8 bytes of the string. */
	public static byte[] stringToBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the string of the UTF-8 bytes (null for null). */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Returns the bytes as upper case hexadecimal string (two digits per byte). */
	public static String encodeAsHex(byte[] bytes) {
		char[] result = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			result[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
			result[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
		}
		return new String(result);
	}

	/** Removes the prefix if the text starts with it. */
	public static String stripPrefix(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the prefix (ignoring case) if the text starts with it. */
	public static String stripPrefixIgnoreCase(String text, String prefix) {
		if (startsWithIgnoreCase(text, prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the suffix if the text ends with it. */
	public static String stripSuffix(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/** Appends the suffix if the text does not end with it. */
	public static String ensureEndsWith(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text;
		}
		return text + suffix;
	}

	/** Prepends the prefix if the text does not start with it. */
	public static String ensureStartsWith(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text;
		}
		return prefix + text;
	}

	/**
	 * Returns prefix + separator + text, or the text alone if the prefix is
	 * empty.
	 */
	public static String addPrefix(String text, String separator, String prefix) {
		if (isEmpty(prefix)) {
			return text;
		}
		return prefix + separator + text;
	}

	/**
	 * Returns text + separator + suffix, or the text alone if the suffix is
	 * empty.
	 */
	public static String addSuffix(String text, String separator, String suffix) {
		if (isEmpty(suffix)) {
			return text;
		}
		return text + separator + suffix;
	}

	/** Returns whether the text starts with the prefix, ignoring case. */
	public static boolean startsWithIgnoreCase(String text, String prefix) {
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** Returns whether the text ends with the suffix, ignoring case. */
	public static boolean endsWithIgnoreCase(String text, String suffix) {
		return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/** Returns whether the text starts with one of the prefixes. */
	public static boolean startsWithOneOf(String text, String... prefixes) {
		return Arrays.stream(prefixes).anyMatch(text::startsWith);
	}

	/** Returns whether the text ends with one of the suffixes. */
	public static boolean endsWithOneOf(String text, String... suffixes) {
		return Arrays.stream(suffixes).anyMatch(text::endsWith);
	}

	/** Returns whether the text contains one of the strings. */
	public static boolean containsOneOf(String text, Collection<String> strings) {
		return strings.stream().anyMatch(text::contains);
	}

	/** Returns the strings of the collection that end with the suffix. */
	public static List<String> filterBySuffix(String suffix, Collection<String> strings) {
		List<String> result = new ArrayList<>();
		for (String string : strings) {
			if (string.endsWith(suffix)) {
				result.add(string);
			}
		}
		return result;
	}

	/** Joins the string representations of the elements, one per line. */
	public static String concat(Iterable<?> elements) {
		return concat(elements, CR);
	}

	/** Joins the string representations of the elements with the separator. */
	public static String concat(Iterable<?> elements, String separator) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object element : elements) {
			if (!first) {
				builder.append(separator);
			}
			first = false;
			builder.append(element);
		}
		return builder.toString();
	}

	/** Joins the string representations of the array elements with the separator. */
	public static String concat(Object[] elements, String separator) {
		return concat(Arrays.asList(elements), separator);
	}

	/** Returns the text truncated to the maximal length, with the suffix appended if it was cut. */
	public static String truncate(String text, int maxLength, String suffix) {
		if (text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + suffix;
	}

	/** Returns the first characters of the text (the whole text if it is shorter). */
	public static String getBeginning(String text, int length) {
		return text.substring(0, Math.min(text.length(), length));
	}

	/** Pads the text on the left with the character up to the length. */
	public static String flushRight(String text, int length, char padding) {
		StringBuilder builder = new StringBuilder();
		for (int i = text.length(); i < length; i++) {
			builder.append(padding);
		}
		return builder.append(text).toString();
	}

	/** Returns the part after the last separator (the whole text if there is none). */
	public static String getLastPart(String text, char separator) {
		return text.substring(text.lastIndexOf(separator) + 1);
	}

	/** Returns the part after the last separator (the whole text if there is none). */
	public static String getLastPart(String text, String separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(index + separator.length());
	}

	/** Returns the part before the last separator (the text if there is none). */
	public static String removeLastPart(String text, char separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/** Returns the first parts (split at the separator) joined by the separator. */
	public static String getFirstParts(String text, int numberOfParts, char separator) {
		int index = -1;
		for (int i = 0; i < numberOfParts; i++) {
			index = text.indexOf(separator, index + 1);
			if (index < 0) {
				return text;
			}
		}
		return text.substring(0, index);
	}

	/** Returns the longest common suffix of both strings. */
	public static String longestCommonSuffix(String text1, String text2) {
		int length = 0;
		while (length < text1.length() && length < text2.length()
				&& text1.charAt(text1.length() - 1 - length) == text2.charAt(text2.length() - 1 - length)) {
			length++;
		}
		return text1.substring(text1.length() - length);
	}

	/** Removes all occurrences of the strings from the text. */
	public static String removeAll(String text, String... stringsToRemove) {
		for (String stringToRemove : stringsToRemove) {
			text = text.replace(stringToRemove, EMPTY_STRING);
		}
		return text;
	}

	/** Removes all whitespace from the text. */
	public static String removeWhitespace(String text) {
		return text.replaceAll("\\s+", EMPTY_STRING);
	}

	/** Replaces every key of the map in the text by its value. */
	public static String replaceFromMap(String text, Map<String, String> replacements) {
		for (Map.Entry<String, String> entry : replacements.entrySet()) {
			text = text.replace(entry.getKey(), entry.getValue());
		}
		return text;
	}

	/** Applies all pattern replacements in order (regex replaceAll). */
	public static String applyAllReplacements(String text, PairList<Pattern, String> replacements) {
		for (int i = 0; i < replacements.size(); i++) {
			text = replacements.getFirst(i).matcher(text).replaceAll(replacements.getSecond(i));
		}
		return text;
	}

	/** Replaces all line breaks by the replacement. */
	public static String replaceLineBreaks(String text, String replacement) {
		return LINE_BREAK_PATTERN.matcher(text).replaceAll(replacement);
	}

	/** Replaces all line breaks by the line separator of this platform. */
	public static String normalizeLineSeparatorsPlatformSpecific(String text) {
		return replaceLineBreaks(text, LINE_SEPARATOR);
	}

	/** Replaces all line breaks by "\n". */
	public static String normalizeLineSeparatorsPlatformIndependent(String text) {
		return replaceLineBreaks(text, "\n");
	}

	/** Splits the text into lines at any line break. */
	public static String[] splitLines(String text) {
		return LINE_BREAK_PATTERN.split(text, -1);
	}

	/** Splits the text into lines at any line break. */
	public static List<String> splitLinesAsList(String text) {
		return new ArrayList<>(Arrays.asList(splitLines(text)));
	}

	/** Returns the number of lines of the text. */
	public static int countLines(String text) {
		return splitLines(text).length;
	}

	/** Prefixes each line with the prefix (the first line only if asked). */
	public static String prefixLines(String text, String prefix, boolean prefixFirstLine) {
		String result = replaceLineBreaks(text, LINE_SEPARATOR + prefix);
		if (prefixFirstLine) {
			result = prefix + result;
		}
		return result;
	}

	/** Returns the number of occurrences of the character. */
	public static int countCharacter(String text, char character) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == character) {
				count++;
			}
		}
		return count;
	}

	/** Returns whether the text is an integer number. */
	public static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Returns a new list holding the strings in lower case. */
	public static List<String> lowercaseList(Collection<String> strings) {
		List<String> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			result.add(string.toLowerCase());
		}
		return result;
	}

	/** Formats a ratio (1.0 = 100%) as percentage with one decimal. */
	public static String formatAsPercentage(double ratio) {
		return String.format(Locale.ENGLISH, "%.1f%%", ratio * 100);
	}

	/** Returns the stack trace of the throwable as string. */
	public static String obtainStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Returns a random string of letters and digits. */
	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
		}
		return builder.toString();
	}

	/**
	 * Returns the name if it is not used yet, else the name with the first
	 * free number appended ("name_1", "name_2", ...).
	 */
	public static String createUniqueName(String name, Set<String> usedNames) {
		String result = name;
		for (int i = 1; usedNames.contains(result); i++) {
			result = name + "_" + i;
		}
		return result;
	}

	/**
	 * Splits the text at the delimiter, except where it is escaped by a
	 * backslash; escaping backslashes are removed.
	 */
	public static List<String> splitWithEscapeCharacter(String text, String delimiter) {
		List<String> result = new ArrayList<>();
		if (text.isEmpty()) {
			return result;
		}
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\\' && i + 1 < text.length()) {
				current.append(text.charAt(++i));
			} else if (text.startsWith(delimiter, i)) {
				result.add(current.toString());
				current.setLength(0);
				i += delimiter.length() - 1;
			} else {
				current.append(text.charAt(i));
			}
		}
		result.add(current.toString());
		return result;
	}
}
