package eu.galriro.check.framework.util.javascript;

import java.util.Locale;

/**
 * Utility methods for the type names of TypeScript files: a file's path becomes a dotted name
 * without extension, and its file type is that name with the suffix {@link #FILE_TYPE_SUFFIX}.
 */
public class TypeScriptDependencyExtractor {

	/** The suffix of the type standing for a whole file. */
	public static final String FILE_TYPE_SUFFIX = ".file";

	/** Returns whether the path is a TypeScript file. */
	public static boolean isTypeScriptFile(String path) {
		String lowerPath = path.toLowerCase(Locale.ROOT);
		return lowerPath.endsWith(".ts") || lowerPath.endsWith(".tsx");
	}

	/** Returns the path with its separators (slashes and backslashes) turned into dots. */
	public static String normalizeSlashes(String path) {
		return path.replace('\\', '/').replaceAll("^/+", "").replace('/', '.');
	}

	/** Returns the dotted type name of the file at the uniform path, without extension. */
	public static String convertUniformPathToTypeFormat(String uniformPath) {
		return normalizeSlashes(uniformPath.replaceAll("(?i)(\\.d)?\\.tsx?$", ""));
	}

	/** Returns the type standing for the whole file of the given type name. */
	public static String createFileType(String typeName) {
		return typeName + FILE_TYPE_SUFFIX;
	}
}
