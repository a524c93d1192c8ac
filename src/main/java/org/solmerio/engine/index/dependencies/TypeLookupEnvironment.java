package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Provides lookup operations on sources' types for dependency resolvers based
 * on a collection of {@link TypeInfo}s.
 */
public class TypeLookupEnvironment implements ITypeLookupEnvironment {

	/**
	 * Index of all known types, mapping type names to
	 * {@link ITypeExtractor.Type} instances.
	 */
	private final Map<String, ITypeExtractor.Type> knownTypes;

	/** Cache with type prefixes. */
	private final Map<String, Boolean> prefixCache;

	/**
	 * Method to Type mapping index from project types.
	 */
	private final MethodToTypeMappingIndex methodToTypeMappingIndex;

	/**
	 * Cache for methods already looked up
	 */
	private final Map<String, Set<String>> methodToTypeCache = new HashMap<>();

	/**
	 * Creates the lookup environment from a collection of known types and an
	 * index for method to mapping.
	 */
	public TypeLookupEnvironment(Collection<TypeInfo> typeInfos, boolean caseInsensitive,
			MethodToTypeMappingIndex typeMethodIndex) {
		// Both maps share one case mode, so prefix cache keys behave like type-name keys.
		if (caseInsensitive) {
			knownTypes = new CaseInsensitiveMap<>();
			prefixCache = new CaseInsensitiveMap<>();
		} else {
			knownTypes = new HashMap<>();
			prefixCache = new HashMap<>();
		}
		// merge types with the same name
		for (TypeInfo typeInfo : typeInfos) {
			List<ITypeExtractor.Type> types = typeInfo.getTypes();
			for (ITypeExtractor.Type type : types) {
				// Types with the same name from different files become one entry, combined with
				// Type.merge in iteration order of the type infos.
				knownTypes.merge(type.getName(), type, (type1, type2) -> type1.merge(type2));
			}
		}
		methodToTypeMappingIndex = typeMethodIndex;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isKnownType(String fullQualifiedName) {
		return knownTypes.containsKey(fullQualifiedName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasTypeWithPrefix(final String prefix) {
		// Both positive and negative answers are cached; this stays valid because knownTypes is
		// never changed after construction.
		if (prefixCache.containsKey(prefix)) {
			return prefixCache.get(prefix);
		}
		// On a cache miss all known names are scanned once.
		for (String type : knownTypes.keySet()) {
			if (type.startsWith(prefix)) {
				prefixCache.put(prefix, true);
				return true;
			}
		}
		prefixCache.put(prefix, false);
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableSet<String> getTypesForMethod(String methodName) throws SolmeRioException {
		// Results stay cached for the lifetime of this environment.
		Set<String> result = methodToTypeCache.get(methodName);
		if (result == null) {
			result = methodToTypeMappingIndex.getTypesForMethod(methodName);
			methodToTypeCache.put(methodName, result);
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	/** {@inheritDoc} */
	@Override
	public ITypeExtractor.Type lookupType(String fullQualifiedName) {
		// Returns null for names that are not known.
		return knownTypes.get(fullQualifiedName);
	}
}
