package org.solmerio.engine.index.dependencies.magik_module;

import java.util.List;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extractor for types in Magik module definitions.
 * 
 */
public class MagikModuleTypeExtractor extends TypeExtractorBase {

	/** The prefix for Magik module names */
	static final String MAGIK_MODULE_PREFIX = "MAGIK-MODULE:";

	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) {
		String moduleName = extractModule(content);

		if (moduleName != null) {
			// The prefix keeps module names apart from Magik type and procedure names.
			return toType(MAGIK_MODULE_PREFIX + moduleName);
		}

		return CollectionUtils.emptyList();
	}

	/**
	 * Extracts a module name from a line. Here, the module name is the first whitespace
	 * separated item in the line.
	 */
	static String extractModuleName(String line) {
		// The line is trimmed, then split once at the first whitespace character. "my_module 2"
		// gives "my_module".
		return line.trim().split("\\s", 2)[0];
	}

	/**
	 * Removes the comment part of a line, i.e. everything starting with the first '#',
	 * and trims the result.
	 */
	static String stripComment(String line) {
		// Everything from the first '#' on is dropped, even inside a name. "foo # x" becomes
		// "foo".
		return line.replaceFirst("#.*$", "").trim();
	}

	/**
	 * Extracts the module name from the first non-comment non-empty line of the content.
	 * Here the module name is the first whitespace separated item in the line.
	 */
	static String extractModule(String content) {
		// Only the first non-empty line counts. Content with no such line gives null.
		for (String line : StringUtils.splitLinesAsList(content)) {
			line = stripComment(line);
			if (StringUtils.isEmpty(line)) {
				continue;
			}

			return extractModuleName(line);
		}

		return null;
	}

}
