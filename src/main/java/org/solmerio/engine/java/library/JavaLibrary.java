package org.solmerio.engine.java.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility methods for Java source files. */
public class JavaLibrary {

	/** The package declaration (after comments and annotations may precede it). */
	private static final Pattern PACKAGE_PATTERN = Pattern.compile("^\\s*package\\s+([\\w.\\s]+?)\\s*;",
			Pattern.MULTILINE);

	/** The comments. */
	private static final Pattern COMMENT_PATTERN = Pattern.compile("/\\*.*?\\*/|//[^\\n]*", Pattern.DOTALL);

	/**
	 * Returns the fully qualified name of the (primary) class of a Java file: its package and the
	 * file name without extension.
	 */
	public static String getFQClassName(String path, String content) {
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		int dot = fileName.lastIndexOf('.');
		if (dot > 0) {
			fileName = fileName.substring(0, dot);
		}
		String packageName = getPackageName(content);
		if (packageName.isEmpty()) {
			return fileName;
		}
		return packageName + "." + fileName;
	}

	/** Returns the package declared in the Java source, or the empty string for the default package. */
	public static String getPackageName(String content) {
		Matcher matcher = PACKAGE_PATTERN.matcher(COMMENT_PATTERN.matcher(content).replaceAll(" "));
		if (!matcher.find()) {
			return "";
		}
		return matcher.group(1).replaceAll("\\s", "");
	}
}
