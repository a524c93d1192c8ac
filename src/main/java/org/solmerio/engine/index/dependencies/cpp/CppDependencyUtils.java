package org.solmerio.engine.index.dependencies.cpp;

import java.util.Locale;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Utilities shared by the C/C++ type and dependency extractors, so that both
 * produce the same names for headers and methods.
 */
public class CppDependencyUtils {

	/** The separator of qualified C++ names. */
	private static final String SCOPE_SEPARATOR = "::";

	/**
	 * Normalizes a header path: forward slashes, no leading "./", lower case (file
	 * systems of C++ projects are often case-insensitive).
	 */
	public static String normalizeHeaderPath(String path) {
		String normalized = path.replace('\\', '/');
		while (normalized.startsWith("./")) {
			normalized = normalized.substring(2);
		}
		return normalized.toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the qualified name of a method entity: the names of the enclosing
	 * types and namespaces joined by "::" with the method name, or null if the
	 * entity has no name.
	 */
	public static String getMethodName(ShallowEntity entity) {
		String name = entity.getName();
		if (name == null || name.isEmpty()) {
			return null;
		}
		StringBuilder qualifiedName = new StringBuilder(name);
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			if ((parent.getType() == EShallowEntityType.TYPE || parent.getType() == EShallowEntityType.MODULE)
					&& parent.getName() != null && !parent.getName().isEmpty()) {
				qualifiedName.insert(0, parent.getName() + SCOPE_SEPARATOR);
			}
		}
		return qualifiedName.toString();
	}

	/** Returns whether the method entity is declared static. */
	public static boolean isStaticMethod(ShallowEntity entity) {
		for (IToken token : entity.ownStartTokens()) {
			if (token.getType() == ETokenType.STATIC) {
				return true;
			}
		}
		return false;
	}
}
