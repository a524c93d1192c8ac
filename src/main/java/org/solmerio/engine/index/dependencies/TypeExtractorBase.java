package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Base class of the type extractors with helpers for creating the extracted types. */
public abstract class TypeExtractorBase implements ITypeExtractor {

	/** Returns types (without attributes and super types) of the given names. */
	public static List<ITypeExtractor.Type> toTypes(Collection<String> typeNames) {
		List<ITypeExtractor.Type> result = new ArrayList<>();
		for (String typeName : typeNames) {
			result.add(new ITypeExtractor.Type(typeName));
		}
		return result;
	}

	/** Returns a list with the type of the given name. */
	public static List<ITypeExtractor.Type> toType(String typeName) {
		List<ITypeExtractor.Type> result = new ArrayList<>();
		result.add(new ITypeExtractor.Type(typeName));
		return result;
	}

	/** Returns the names of the given types. */
	public static List<String> getTypeNames(Collection<ITypeExtractor.Type> types) {
		List<String> result = new ArrayList<>();
		for (ITypeExtractor.Type type : types) {
			result.add(type.getName());
		}
		return result;
	}

	/**
	 * Returns all suffixes of the path that start after a '/', the path itself
	 * first: "a/b/c" gives "a/b/c", "b/c" and "c".
	 */
	public static List<String> getAllPathSuffixes(String uniformPath) {
		List<String> result = new ArrayList<>();
		result.add(uniformPath);
		for (int index = uniformPath.indexOf('/'); index >= 0; index = uniformPath.indexOf('/', index + 1)) {
			result.add(uniformPath.substring(index + 1));
		}
		return result;
	}
}
