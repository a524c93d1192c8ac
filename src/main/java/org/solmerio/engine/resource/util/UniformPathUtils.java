package org.solmerio.engine.resource.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for uniform paths: paths separated by '/', the first segment of which may name
 * the project.
 */
public class UniformPathUtils {

	/** The separator of path segments. */
	public static final String SEPARATOR = "/";

	/** Returns the path with all backslashes turned into slashes. */
	public static String normalizeAllSeparators(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Returns the path with normalized separators, without "." segments, empty segments and
	 * segments that ".." cancels. A leading slash is kept.
	 */
	public static String cleanPath(String path) {
		String normalized = normalizeAllSeparators(path);
		List<String> segments = new ArrayList<>();
		for (String segment : normalized.split(SEPARATOR)) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..") && !segments.isEmpty() && !segments.get(segments.size() - 1).equals("..")) {
				segments.remove(segments.size() - 1);
			} else {
				segments.add(segment);
			}
		}
		String result = String.join(SEPARATOR, segments);
		if (normalized.startsWith(SEPARATOR)) {
			result = SEPARATOR + result;
		}
		if (normalized.endsWith(SEPARATOR) && !result.isEmpty() && !result.endsWith(SEPARATOR)) {
			result += SEPARATOR;
		}
		return result;
	}

	/** Returns the segments of the path. */
	public static String[] splitPath(String path) {
		if (path.isEmpty()) {
			return new String[0];
		}
		return path.split(SEPARATOR);
	}

	/** Joins the segments with the separator, without doubling separators at the joints. */
	public static String concatenate(String... segments) {
		StringBuilder builder = new StringBuilder();
		for (String segment : segments) {
			if (segment == null || segment.isEmpty()) {
				continue;
			}
			if (builder.length() > 0 && !builder.toString().endsWith(SEPARATOR)) {
				builder.append(SEPARATOR);
			}
			builder.append(builder.length() > 0 && segment.startsWith(SEPARATOR) ? segment.substring(1) : segment);
		}
		return builder.toString();
	}

	/** Returns the last segment of the path. */
	public static String getElementName(String path) {
		String stripped = path.endsWith(SEPARATOR) ? path.substring(0, path.length() - 1) : path;
		return stripped.substring(stripped.lastIndexOf(SEPARATOR) + 1);
	}

	/** Returns the path without its last segment ("" for single-segment paths). */
	public static String getParentPath(String path) {
		String stripped = path.endsWith(SEPARATOR) ? path.substring(0, path.length() - 1) : path;
		int index = stripped.lastIndexOf(SEPARATOR);
		if (index < 0) {
			return "";
		}
		return stripped.substring(0, index);
	}

	/** Returns the extension of the last segment, without dot, or <code>null</code> if it has none. */
	public static String getExtension(String path) {
		String name = getElementName(path);
		int index = name.lastIndexOf('.');
		if (index < 0) {
			return null;
		}
		return name.substring(index + 1);
	}

	/** Returns the first segment (the project). */
	public static String extractProject(String path) {
		int index = path.indexOf(SEPARATOR);
		if (index < 0) {
			return path;
		}
		return path.substring(0, index);
	}

	/** Returns the path without its first segment (the project). */
	public static String stripProject(String path) {
		int index = path.indexOf(SEPARATOR);
		if (index < 0) {
			return "";
		}
		return path.substring(index + 1);
	}

	/**
	 * Resolves the relative path against the directory of the element at the given path (as in a
	 * reference from that element) and cleans the result.
	 */
	public static String resolveRelativePath(String elementPath, String relativePath) {
		String normalized = normalizeAllSeparators(relativePath);
		if (normalized.startsWith(SEPARATOR)) {
			return cleanPath(normalized.substring(1));
		}
		return cleanPath(concatenate(getParentPath(elementPath), normalized));
	}
}
