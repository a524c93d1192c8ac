package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Processor for synchronizing the dependency index. */
@ASolmeRioProcessor(description = "Processor for synchronizing the dependency index")
public class DependencySynchronizer extends SolmeRioProcessorBase {

	/** The source index */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index holding the source files")
	public TokenElementIndex contentIndex;

	/** The method to type mapping index */
	@ASolmeRioFieldParameter(parameter = "method-to-type-map", attribute = "r-index", description = "The index holding the method to type mapping.")
	public MethodToTypeMappingIndex methodToTypeMappingIndex;

	/** The external dependency index. */
	private ExternalDependencyIndex externalDependencyIndex;
	/** The external dependency info delta index. */
	private KeyDelta externalDependencyDelta;

	/** The dependency index. */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "rw-index", description = "The dependency index to write to.")
	public DependencyListIndex dependencyIndex;
	/** The inverse dependency index. */
	@ASolmeRioFieldParameter(parameter = "inverse-dependencies", attribute = "rw-index", description = "The inverse dependency index to write the to")
	public DependencyListIndex inverseDependencyIndex;
	/** The type dependency index to write to. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "rw-index", description = "The type dependency index to write to.")
	public TypeDependencyIndex typeDependencyIndex;
	/** The project modules index */
	@ASolmeRioFieldParameter(parameter = "project-modules", attribute = "r-index", description = "The index holding the project modules")
	public ProjectModuleIndex projectModuleIndex;

	/**
	 * Determines if dependencies into third-party libraries (which are not
	 * indexed) should also be included.
	 */
	@ASolmeRioFieldParameter(parameter = "third-party-dependencies", optional = true, attribute = "include", description = "Wether to include third-party "
			+ "dependencies")
	public boolean includeThirdPartyDependencies;

	/** The type index (for looking up types). */
	private TypeIndex typeIndex;
	/** The delta for the type index. */
	private KeyDelta typeDelta;

	/** The variable write index */
	@ASolmeRioFieldParameter(parameter = "variable-write-dependencies", attribute = "rw-index", description = "The index holding the variable write "
			+ "dependencies. This is only relevant for specific programming " + "languages.")
	public VariableWriteDependencyIndex variableWriteIndex;

	/** {@link ASolmeRioParameter} setter for the type index. */
	@ASolmeRioParameter(name = "types", minOccurrences = 1, maxOccurrences = 1, description = "The type index with information on the type names")
	public void setTypeIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index") TypeIndex typeIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta typeDelta) {
		this.typeIndex = typeIndex;
		this.typeDelta = typeDelta;
	}

	/** {@link ASolmeRioParameter} setter for the external dependencies index. */
	@ASolmeRioParameter(name = "external-dependencies", minOccurrences = 1, maxOccurrences = 1, description = "The external dependency index")
	public void setExternalDependencyIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index") ExternalDependencyIndex externalDependencyIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta externalDependencyDelta) {
		this.externalDependencyIndex = externalDependencyIndex;
		this.externalDependencyDelta = externalDependencyDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// The type delta decides which files changed; deleted and added-or-changed keys are mapped
		// to uniform paths separately, since deleted files must be dropped from every index while
		// changed files are re-analyzed.
		List<String> deletedPaths = TypeIndex.getUniformPathsFromDelta(typeDelta.getDeletedKeysAsStrings());
		List<String> modifiedPaths = TypeIndex.getUniformPathsFromDelta(typeDelta.getAddedOrChangedKeysAsStrings());
		
		Set<String> modifiedOrDeletedPaths = CollectionUtils.unionSet(modifiedPaths, deletedPaths);
		// Must run before collectDependencies, which registers the writes of every re-analyzed
		// file. Reversing the order would remove the writes just registered for modified files.
		unregisterVariableWrites(modifiedOrDeletedPaths);
		
		// Besides the changed files themselves, this includes files that depended on them, because
		// their resolved file dependencies may now differ.
		Set<String> pathsToUpdate = getPathsToUpdate(deletedPaths, modifiedPaths);

		// Both lists start empty. collectDependencies relies on this, pairing entries by position
		// with the loaded elements.
		PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();

		collectDependencies(pathsToUpdate, fileDependencies, typeDependencies);

		// Runs while dependencyIndex still holds the old forward entries of these paths, before
		// they are removed or overwritten below.
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex,
				new ArrayList<>(CollectionUtils.unionSet(modifiedOrDeletedPaths, pathsToUpdate)));

		// first delete dependencies from deleted files
		dependencyIndex.removeValues(deletedPaths);
		inverseDependencyIndex.removeValues(deletedPaths);
		typeDependencyIndex.removeValues(deletedPaths);

		// then set needed dependencies for added or changed files
		typeDependencyIndex.setValues(typeDependencies);
		// Added-or-changed paths overwrite their old entries. Files without content were filtered
		// out during collection, so they get no new entry here.
		dependencyIndex.setValues(fileDependencies);
		DependencyIndexBase.updateInverseDependencies(inverseDependencyIndex, fileDependencies);

		return null;
	}

	/**
	 * Determines the paths which are to be updated
	 * 
	 * @param deletedPaths
	 *            the deleted paths (from the type field index/type delta)
	 * @param modifiedPaths
	 *            the modified paths (from the type field index/type delta)
	 * @return the paths
	 * @throws StorageException
	 *             if the index cannot be accessed.
	 */
	private Set<String> getPathsToUpdate(List<String> deletedPaths, List<String> modifiedPaths)
			throws StorageException {
		Set<String> pathsToUpdate;
		// A change in an external library can affect how types in any file resolve, so every
		// indexed file is re-analyzed.
		if (TypeIndex.isExternalLibraryDelta(typeDelta)) {
			// if an external library changed, all files are checked
			pathsToUpdate = new HashSet<>(typeIndex.getAllFiles());
		} else {
			pathsToUpdate = new HashSet<>(modifiedPaths);
			pathsToUpdate.addAll(getInverseDependencies(deletedPaths));
			pathsToUpdate.addAll(getInverseDependencies(modifiedPaths));
			// Done after adding inverse dependencies, because a deleted file may itself have
			// depended on another deleted file.
			pathsToUpdate.removeAll(deletedPaths);
		}
		// Files whose externally uploaded dependency info was added, changed or removed are
		// re-analyzed as well. This happens even for deleted paths, which later drop out because
		// they have no content.
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getAddedOrChangedKeysAsStrings()));
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getDeletedKeysAsStrings()));
		return pathsToUpdate;
	}

	/**
	 * Collects dependencies for given paths.
	 * 
	 * @param paths
	 *            the paths for which to collect dependencies
	 * @param fileDependencies
	 *            the map to add entries to (file -> file dependencies)
	 * @param pathToTypeDependencies
	 *            the map to add entries to (file -> type dependencies)
	 */
	private void collectDependencies(Collection<String> paths, PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies)
					throws StorageException, SolmeRioException {

		TypeLookupEnvironmentFactory lookupFactory = new TypeLookupEnvironmentFactory(typeIndex, methodToTypeMappingIndex,
				projectModuleIndex);

		ArrayList<String> pathList = new ArrayList<>(paths);
		// Paths without content (for example deleted ones) yield null and are skipped, so elements
		// can be shorter than pathList.
		List<TokenElementInfo> elements = CollectionUtils.filter(contentIndex.getValues(pathList), element -> element != null);
		registerVariableWrites(elements);
		ListMap<String, ExternalDependencyInfo> dependencyInfos = externalDependencyIndex
				.getAllDependenciesForFiles(pathList);

		for (TokenElementInfo element : elements) {
			// Every call appends exactly one entry per element, in element order. The loop below
			// depends on this alignment.
			collectDependencies(element, pathToTypeDependencies,
					lookupFactory, dependencyInfos);
		}
		// Built once after all elements are processed, so all referenced types are resolved in a
		// single batched lookup.
		ListMap<String, String> typesToFiles = buildTypesToFilesMapping(pathToTypeDependencies);

		for (int i = 0; i < elements.size(); i++) {
			// Index i of pathToTypeDependencies belongs to elements.get(i), because both lists
			// were filled in the same order.
			fileDependencies.add(elements.get(i).getUniformPath(),
					getFileDependencies(elements.get(i), pathToTypeDependencies.getSecond(i), typesToFiles));
		}
	}
	
	/**
	 * Registers the write tokens in the given elements at the variable write index.
	 */
	private void registerVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			DependencyAnalysisFactory.createVariableWriteDependencyStrategy(element.getLanguage())
					.registerVariableWrite(element, variableWriteIndex, getLogger());
		}	
	}

	/**
	 * Unregisters the write tokens for the given paths from the variable write index,
	 * grouped by the language of each path.
	 */
	private void unregisterVariableWrites(Collection<String> modifiedOrDeletedPaths) throws StorageException {
		ListMap<ELanguage, String> uniformPathByLanguage = new ListMap<>();
		for (String uniformPath : modifiedOrDeletedPaths) {
			// Paths are grouped by the language derived from their extension, so each language
			// strategy is called once with all of its paths.
			uniformPathByLanguage.add(ELanguage.fromPath(uniformPath), uniformPath);
		}
		
		for (ELanguage language : uniformPathByLanguage.getKeys()) {
			List<String> uniformPaths = uniformPathByLanguage.getCollection(language);
			if (!uniformPaths.isEmpty()) {
				DependencyAnalysisFactory.createVariableWriteDependencyStrategy(language)
						.unregisterVariableWrites(uniformPaths, contentIndex, variableWriteIndex);
			}
		}	
	}

	/** Collects type dependency for a given file. */
	private void collectDependencies(TokenElementInfo element,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies,
			TypeLookupEnvironmentFactory lookupFactory,
			ListMap<String, ExternalDependencyInfo> dependencyInfos) throws StorageException, SolmeRioException {

		String uniformPath = element.getUniformPath();
		ELanguage language = element.getLanguage();

		IDependencyExtractor extractor = DependencyAnalysisFactory.createDependencyExtractor(language,
				uniformPath);
		if (extractor == null) {
			// An empty entry is still added to keep pathToTypeDependencies aligned with the
			// element list.
			pathToTypeDependencies.add(uniformPath, new ArrayList<>());
			return;
		}

		ITypeLookupEnvironment lookupEnvironment = lookupFactory.getLookupEnvironment(uniformPath, language);
		// The result is copied because extractors may return an immutable list, as the empty
		// extractor does, and external dependencies are appended below.
		List<TypeDependencies> dependencies = new ArrayList<>(
				extractor.extractDependencies(element, contentIndex, lookupEnvironment,
						includeThirdPartyDependencies, variableWriteIndex, getLogger()));
		collectExternallyUploadedDependencies(uniformPath, dependencies, dependencyInfos);
		pathToTypeDependencies.add(uniformPath, new ArrayList<>(dependencies));
	}

	/**
	 * Builds a mapping of type to files based on the extracted type
	 * dependencies
	 */
	private ListMap<String, String> buildTypesToFilesMapping(
			PairList<String, ArrayList<TypeDependencies>> typeDependencies) throws StorageException {
		// aggregate all dependencies
		Set<String> allDependencies = new HashSet<>();
		for (int i = 0; i < typeDependencies.size(); i++) {
			for (TypeDependencies dependency : typeDependencies.getSecond(i)) {
				allDependencies.addAll(dependency.getDependencies());
			}
		}

		// The set is copied to a list so that index i of the lookup result belongs to type i.
		List<String> allDependenciesToLoad = new ArrayList<>(allDependencies);
		ListMap<String, String> typesToFiles = new ListMap<>();
		List<List<String>> allFilesLists = typeIndex.getFilesForTypes(allDependenciesToLoad);
		for (int i = 0; i < allDependenciesToLoad.size(); i++) {
			typesToFiles.addAll(allDependenciesToLoad.get(i), allFilesLists.get(i));
		}
		return typesToFiles;
	}

	/**
	 * Collects the externally uploaded dependencies for the given path and adds
	 * them to the given list of type dependencies.
	 */
	private static void collectExternallyUploadedDependencies(String path, List<TypeDependencies> dependencies,
			ListMap<String, ExternalDependencyInfo> dependencyInfos) {
		List<ExternalDependencyInfo> externalDependencyInfos = dependencyInfos
				.getCollection(path);
		// Paths with no uploaded info get no extra entry.
		if (externalDependencyInfos == null || externalDependencyInfos.isEmpty()){
			return;
		}
		// Targets from all partitions are merged into one entry for the path. Locations of the
		// same target from several infos accumulate.
		ListMap<String, TextRegionLocation> dependencyLocations = new ListMap<>();
		for (ExternalDependencyInfo externalDependencyInfo : externalDependencyInfos) {
			for (ExternalDependencyInfo.Dependency externalDependency : externalDependencyInfo.getDependencies()) {
				dependencyLocations.addAll(externalDependency.getTarget(), externalDependency.getLocations());
			}
		}
		dependencies.add(new TypeDependencies(path, dependencyLocations));
	}

	/**
	 * Computes the file dependencies for a list of type dependencies, filtering
	 * the dependencies so they do not lead to the own source file with the
	 * given uniform path.
	 */
	private ArrayList<String> getFileDependencies(TokenElementInfo tokenElementInfo,
			List<TypeDependencies> dependencies, ListMap<String, String> typesToFiles) {

		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(tokenElementInfo.getLanguage());

		Set<String> result = new HashSet<>();
		List<String> dependencyList = new ArrayList<>();
		for (TypeDependencies dependency : dependencies) {
			dependencyList.addAll(dependency.getDependencies());
		}

		// The same type may occur several times across entries. The result set collapses the
		// duplicate file paths.
		for (int i = 0; i < dependencyList.size(); ++i) {
			List<String> uniformPaths = typesToFiles.getCollection(dependencyList.get(i));
			if (uniformPaths != null && (!uniformPaths.isEmpty())) {
				Set<String> paths = new HashSet<>(uniformPaths);

				// types declared in the own file are no file dependency
				paths.remove(tokenElementInfo.getUniformPath());

				result.addAll(typeDependencyMappingStrategy.filterDependencies(tokenElementInfo.getUniformPath(), paths));
			} else if (includeThirdPartyDependencies) {
				result.add(dependencyList.get(i));
			}
		}

		// Sorted so the stored dependency list does not depend on hash order.
		return new ArrayList<>(CollectionUtils.sort(result));
	}

	/** Returns all inverse dependencies of the given files as list. */
	private List<String> getInverseDependencies(List<String> uniformPaths) throws StorageException {
		ArrayList<String> result = new ArrayList<>();
		for (ArrayList<String> value : inverseDependencyIndex.getValues(uniformPaths)) {
			// Paths without an entry in the inverse index yield null. The result may contain
			// duplicates, which callers collapse into a set.
			if (value != null) {
				result.addAll(value);
			}
		}
		return result;
	}
}
