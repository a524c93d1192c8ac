package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates type lookup environments, namely instances of {@link TypeLookupEnvironment},
 * for files or projects (modules).
 */
public class TypeLookupEnvironmentFactory {

	/** Map of paths to information about types known in the file. */
	private final Map<String, TypeInfo> uniformPathToTypes;

	/**
	 * Projects' type index, from which the type information is derived.
	 */
	private final TypeIndex typeIndex;

	/**
	 * Method-to-type index for project.
	 */
	private final MethodToTypeMappingIndex typeMethodIndex;

	/** Map of file paths to the project modules they belong to. */
	private final SetMap<String, ProjectModule> sourceFileToProjectModules;

	/**
	 * A map containing all project modules indexed by name.
	 * @see #sourceFileToProjectModules
	 */
	private final CaseInsensitiveMap<ProjectModule> projectModulesByName;

	/** A cache for lookup environments, indexed by their source modules. */
	private final Map<String, ITypeLookupEnvironment> lookupEnvironmentCache;

	/** The types from all libraries */
	private final Set<TypeInfo> allLibraryTypes;

	/** Lookup environment containing all types, created lazily. */
	private TypeLookupEnvironment allTypesLookupEnvironment;

	/**
	 * Creates a type lookup environment factory from a type and project module
	 * index.
	 */
	public TypeLookupEnvironmentFactory(TypeIndex typeIndex, MethodToTypeMappingIndex typeMethodIndex,
			ProjectModuleIndex projectModuleIndex) throws StorageException {

		// File paths are looked up without regard to case.
		uniformPathToTypes = new CaseInsensitiveMap<>();
		// The overridden underlying map makes file-to-module lookups case-insensitive as well.
		sourceFileToProjectModules = new SetMap<String, ProjectModule>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected Map<String, Set<ProjectModule>> createUnderlyingMap() {
				return new CaseInsensitiveMap<>();
			}
		};
		projectModulesByName = new CaseInsensitiveMap<>();
		lookupEnvironmentCache = new HashMap<>();
		allTypesLookupEnvironment = null;
		this.typeIndex = typeIndex;
		this.typeMethodIndex = typeMethodIndex;
		// Library types are read once here and added to every module-based environment.
		allLibraryTypes = typeIndex.getAllLibraryTypes();

		PairList<String, ProjectModule> projectModules = projectModuleIndex.getAllEntries();
		for (int i = 0; i < projectModules.size(); i++) {
			ProjectModule projectModule = projectModules.getSecond(i);
			projectModulesByName.put(projectModules.getFirst(i), projectModule);
			// A file listed by several modules maps to all of them.
			for (String sourceFile : projectModule.getSourceFiles()) {
				sourceFileToProjectModules.add(sourceFile, projectModule);
			}
		}

		// typeLists is matched to allFiles by position, so the paths are fixed in one list before
		// the lookup.
		List<String> allFiles = new ArrayList<>(typeIndex.getAllFiles());
		List<TypeInfo> typeLists = typeIndex.getTypesForFiles(allFiles);
		for (int i = 0; i < allFiles.size(); ++i) {
			String uniformPath = allFiles.get(i);
			uniformPathToTypes.put(uniformPath, typeLists.get(i));
		}
	}

	/**
	 * Creates a lookup environment based on the {@link TypeLookupEnvironment}
	 * class for the given file.
	 */
	public ITypeLookupEnvironment getLookupEnvironment(String uniformPath, ELanguage language)
			throws StorageException {
		// Files that belong to no module see every type. That environment is built once, and the
		// language of the first such call sets its case mode for all later calls.
		Set<ProjectModule> sourceModules = sourceFileToProjectModules.getCollection(uniformPath);
		if (sourceModules == null || sourceModules.isEmpty()) {
			if (allTypesLookupEnvironment == null) {
				allTypesLookupEnvironment = new TypeLookupEnvironment(typeIndex.getAllTypes(), language == ELanguage.PHP,
						typeMethodIndex);
			}
			return allTypesLookupEnvironment;
		}
		// Sorting makes the key independent of set order, so equal module sets share one
		// environment. The language is not part of the key, so the first call for a module set
		// fixes its case mode.
		String cacheKey = makeCacheKey(sourceModules);
		if (lookupEnvironmentCache.containsKey(cacheKey)) {
			return lookupEnvironmentCache.get(cacheKey);
		}
		// Visible types are those of the file's own modules, of their directly referenced modules
		// and of all libraries.
		Set<TypeInfo> visibleTypes = new HashSet<>();
		visibleTypes.addAll(getVisibleTypes(sourceModules));
		visibleTypes.addAll(allLibraryTypes);
		TypeLookupEnvironment lookupEnvironment = new TypeLookupEnvironment(visibleTypes, language == ELanguage.PHP,
				typeMethodIndex);
		lookupEnvironmentCache.put(cacheKey, lookupEnvironment);
		return lookupEnvironment;
	}

	/** Returns all {@link TypeInfo}s visible from the given module. */
	private Set<TypeInfo> getVisibleTypes(Set<ProjectModule> sourceModules) {
		// Only direct references are followed; references of referenced modules are not visible.
		Set<ProjectModule> visibileModules = getReferencedModules(sourceModules);
		Set<String> visibleFiles = new HashSet<>(getContainedFiles(sourceModules));
		visibleFiles.addAll(getContainedFiles(visibileModules));
		return getTypesForFiles(visibleFiles);
	}

	/**
	 * Returns all source files contained in the given modules.
	 */
	private static Set<String> getContainedFiles(Set<ProjectModule> modules) {
		Set<String> visibleFiles = new HashSet<>();
		for (ProjectModule module : modules) {
			visibleFiles.addAll(module.getSourceFiles());
		}
		return visibleFiles;
	}

	/** Returns {@link TypeInfo}s for the given set of files. */
	private Set<TypeInfo> getTypesForFiles(Set<String> files) {
		Set<TypeInfo> visibleTypes = new HashSet<>();
		for (String file : files) {
			TypeInfo typeInfo = uniformPathToTypes.get(file);
			// Files without indexed type information are skipped.
			if (typeInfo != null) {
				visibleTypes.add(typeInfo);
			}
		}
		return visibleTypes;
	}

	/** Returns all modules directly referenced by the given module set. */
	private Set<ProjectModule> getReferencedModules(Set<ProjectModule> sourceModules) {
		Set<ProjectModule> referencedModules = new HashSet<>();
		for (ProjectModule sourceModule : sourceModules) {
			referencedModules.addAll(getReferencedModules(sourceModule));
		}
		return referencedModules;
	}

	/**
	 * Returns all modules directly referenced by the given module.
	 */
	private Set<ProjectModule> getReferencedModules(ProjectModule module) {
		Set<ProjectModule> referencedModules = new HashSet<>();
		for (String moduleReference : module.getModuleReferences()) {
			ProjectModule resolvedModule = resolveModuleReference(moduleReference);
			if (resolvedModule != null) {
				referencedModules.add(resolvedModule);
			}
		}
		return referencedModules;
	}

	/**
	 * Attempts to resolve a module reference to a module known to
	 * {@link #projectModulesByName}, first by exact name, then by a name the
	 * reference ends with. Returns null if no module could be found.
	 */
	private ProjectModule resolveModuleReference(String moduleReference) {
		// An exact match wins. Otherwise the first module name, in key set order, that ends the
		// reference ignoring case is taken; for example, reference "lib/core" resolves to module
		// "core".
		if (projectModulesByName.containsKey(moduleReference)) {
			return projectModulesByName.get(moduleReference);
		}
		for (String moduleName : projectModulesByName.keySet()) {
			if (StringUtils.endsWithIgnoreCase(moduleReference, moduleName)) {
				return projectModulesByName.get(moduleName);
			}
		}
		return null;
	}

	/**
	 * Returns a cache key for a type lookup environment built from the given
	 * project modules.
	 */
	private static String makeCacheKey(Collection<ProjectModule> projectModules) {
		// Sorting requires ProjectModule to be comparable.
		return StringUtils.concat(CollectionUtils.sort(projectModules));
	}
}
