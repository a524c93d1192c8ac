package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.iec.StructuredTextDependencyExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextVariableWriteIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Processor for synchronizing the dependency index */
@ASolmeRioProcessor(description = "Processor for synchronizing the dependency index")
public class DependencySynchronizer extends SolmeRioProcessorBase {
	/** The index holding the source files */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index holding the source files")
	public TokenElementIndex contentIndex;

	/** The index holding the method to type mapping. */
	@ASolmeRioFieldParameter(parameter = "method-to-type-map", attribute = "r-index", description = "The index holding the method to type mapping.")
	public MethodToTypeMappingIndex methodToTypeMappingIndex;

	/** The external dependency index. */
	private ExternalDependencyIndex externalDependencyIndex;
	/** The delta of the corresponding index. */
	private KeyDelta externalDependencyDelta;

	/** The dependency index to write to. */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "rw-index", description = "The dependency index to write to.")
	public DependencyListIndex dependencyIndex;

	/** The inverse dependency index to write the to */
	@ASolmeRioFieldParameter(parameter = "inverse-dependencies", attribute = "rw-index", description = "The inverse dependency index to write the to")
	public DependencyListIndex inverseDependencyIndex;

	/** The type dependency index to write to. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "rw-index", description = "The type dependency index to write to.")
	public TypeDependencyIndex typeDependencyIndex;

	/** The project-modules data. */
	@ASolmeRioFieldParameter(parameter = "project-modules", attribute = "r-index", description = "The index holding the project modules")
	public ProjectModuleIndex projectModuleIndex;

	/** Whether to add dependencies to third-party files. */
	@ASolmeRioFieldParameter(parameter = "third-party-dependencies", optional = true, attribute = "include", description = "Wether to include third-party dependencies")
	public boolean includeThirdPartyDependencies;

	/** the type index. */
	private TypeIndex typeIndex;
	/** The delta of the corresponding index */
	private KeyDelta typeDelta;

	/** The index holding all variable writes done in StructuredText code */
	@ASolmeRioFieldParameter(parameter = "structured-text-variable-writes", attribute = "rw-index", description = "The index holding the variable dependencies in StructuredText code")
	public StructuredTextVariableWriteIndex stVariableWriteIndex;

	/**
	 * Parameter setter for the type index
	 *
	 * @param typeIndex   the type index to store the index in
	 * @param typeDelta   the delta
	 */
	@ASolmeRioParameter(name = "types", minOccurrences = 1, maxOccurrences = 1, description = "The type index with information on the type names")
	public void setTypeIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index") TypeIndex typeIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta typeDelta) {
		this.typeIndex = typeIndex;
		this.typeDelta = typeDelta;
	}

	/**
	 * Parameter setter for the external dependency index
	 * 
	 * @param externalDependencyIndex   the external dependency index to store the index in
	 * @param externalDependencyDelta   the delta
	 */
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
		// Keys in the type delta are turned into uniform paths; a file counts as deleted or
		// modified if any of its keys appear in the delta.
		List<String> deletedPaths = TypeIndex
				.getUniformPathsFromDelta(typeDelta.getDeletedKeysAsStrings());
		List<String> modifiedPaths = TypeIndex
				.getUniformPathsFromDelta(typeDelta.getAddedOrChangedKeysAsStrings());
		Set<String> modifiedOrDeletedPaths = CollectionUtils.unionSet(modifiedPaths, deletedPaths);

		// This must run before collectDependencies registers the writes again. In the other order,
		// the fresh registrations of modified ST files would be removed.
		unregisterStructuredTextVariableWrites(modifiedOrDeletedPaths);

		// This reads inverseDependencyIndex, so it has to happen before removeInverseDependencies
		// below changes that index.
		Set<String> pathsToUpdate = getPathsToUpdate(deletedPaths, modifiedPaths);

		PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();
		
		collectDependencies(pathsToUpdate, fileDependencies, typeDependencies);

		// Stale inverse entries of every changed, deleted or recomputed file are dropped first, so
		// that updateInverseDependencies only adds the freshly computed edges.
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex,
				new ArrayList<>(CollectionUtils.unionSet(modifiedOrDeletedPaths, pathsToUpdate)));
		// Deleted files get no new entry from collectDependencies, so their old entries would
		// survive without these removals.
		dependencyIndex.removeValues(deletedPaths);
		inverseDependencyIndex.removeValues(deletedPaths);
		typeDependencyIndex.removeValues(deletedPaths);

		typeDependencyIndex.setValues(typeDependencies);
		dependencyIndex.setValues(fileDependencies);
		DependencyIndexBase.updateInverseDependencies(inverseDependencyIndex, fileDependencies);

		return null;
	}

	/**
	 * Returns all paths for which the dependencies have to be computed and stored.
	 */
	private Set<String> getPathsToUpdate(List<String> deletedPaths, List<String> modifiedPaths)
			throws StorageException {
		Set<String> pathsToUpdate;
		// A change to external libraries can affect type resolution in any file, so every file is
		// recomputed.
		if (TypeIndex.isExternalLibraryDelta(typeDelta)) {
			pathsToUpdate = new HashSet<>(typeIndex.getAllFiles());
		} else {
			pathsToUpdate = new HashSet<>(modifiedPaths);

			// Files that depended on a deleted or modified file may now resolve their types
			// differently, so they are recomputed too.
			pathsToUpdate.addAll(getInverseDependencies(deletedPaths));
			pathsToUpdate.addAll(getInverseDependencies(modifiedPaths));

			// Deleted files have no content left to analyze.
			pathsToUpdate.removeAll(deletedPaths);
		}
		// Uploaded external dependencies are stored per file. Files whose uploads were added or
		// removed need recomputation even if their source is unchanged.
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getAddedOrChangedKeysAsStrings()));
		pathsToUpdate.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta.getDeletedKeysAsStrings()));
		return pathsToUpdate;
	}

	/**
	 * Collect the type and file dependencies for the given uniform paths.
	 */
	private void collectDependencies(Collection<String> paths,
			PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> typeDependencies)
			throws StorageException, SolmeRioException {
		TypeLookupEnvironmentFactory lookupFactory = new TypeLookupEnvironmentFactory(typeIndex,
				methodToTypeMappingIndex, projectModuleIndex);
		ArrayList<String> pathList = new ArrayList<>(paths);
		// Paths without content, such as files no longer in the content index, are skipped.
		List<TokenElementInfo> elements = CollectionUtils.filter(contentIndex.getValues(pathList),
					Objects::nonNull);
		
		// ST extraction reads stVariableWriteIndex, so the writes of the whole batch must be
		// registered before any extractor runs.
		registerStructuredTextVariableWrites(elements);

		ListMap<String, ExternalDependencyInfo> dependencyInfos = externalDependencyIndex
				.getAllDependenciesForFiles(pathList);
		for (TokenElementInfo element : elements) {
			collectDependencies(element, typeDependencies, lookupFactory, dependencyInfos);
		}

		// This is built after all extraction, so that every referenced type is resolved in a
		// single batched index query.
		ListMap<String, String> typesToFiles = buildTypesToFilesMapping(typeDependencies);
		// This relies on typeDependencies having exactly one entry per element, in the same order;
		// collectDependencies guarantees that.
		for (int i = 0; i < elements.size(); i++) {
			fileDependencies.add(elements.get(i).getUniformPath(),
					getFileDependencies(elements.get(i), typeDependencies.getSecond(i), typesToFiles));
		}
	}

	/** Registers all writes that happen in ST variables in the given files in the variable index. */
	private void registerStructuredTextVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			if (element != null && element.getLanguage() == ELanguage.IEC61131) {
				StructuredTextDependencyExtractor.registerVariableWrites(element, getLogger(),
						stVariableWriteIndex);
			}
		}
		
	}

	/** Unregisters all writes that happen in ST variables in the given files from the variable index. */
	private void unregisterStructuredTextVariableWrites(Collection<String> modifiedOrDeletedPaths) throws StorageException {
		// Filtering by path avoids loading the content of non-ST files. An empty list skips the
		// index query entirely.
		List<String> structuredTextPaths = modifiedOrDeletedPaths.stream()
				.filter(uniformPath -> ELanguage.fromPath(uniformPath) == ELanguage.IEC61131)
				.collect(Collectors.toList());
		if (structuredTextPaths.isEmpty()) {
			return;
		}
		for (TokenElementInfo element : contentIndex.getValues(structuredTextPaths)) {
			if (element != null && element.getLanguage() == ELanguage.IEC61131) {
				StructuredTextDependencyExtractor.unregisterVariableWrites(element,
						stVariableWriteIndex);
			}
		}
	}

	/**
	 * Collect the type dependencies for the given element.
	 */
	private void collectDependencies(TokenElementInfo element,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies,
			TypeLookupEnvironmentFactory lookupFactory,
			ListMap<String, ExternalDependencyInfo> dependencyInfos)
			throws StorageException, SolmeRioException {
		String uniformPath = element.getUniformPath();
		ELanguage language = element.getLanguage();
		IDependencyExtractor extractor = DependencyAnalysisFactory
			.createDependencyExtractor(language, uniformPath);
		// An empty entry is still added, so that the positions in pathToTypeDependencies keep
		// matching the element list.
		if (extractor == null) {
			pathToTypeDependencies.add(uniformPath, new ArrayList<>());
			return;
		}
		if (extractor instanceof StructuredTextDependencyExtractor) {
			((StructuredTextDependencyExtractor) extractor)
				.setStVariableDependencyIndex(stVariableWriteIndex);
		}

		ITypeLookupEnvironment lookupEnvironment = lookupFactory.getLookupEnvironment(uniformPath,
				language);

		// The result is copied so that uploaded dependencies can be appended whatever list type
		// the extractor returns.
		List<TypeDependencies> dependencies = new ArrayList<>(extractor.extractDependencies(element,
				contentIndex, lookupEnvironment, includeThirdPartyDependencies, getLogger()));
		collectExternallyUploadedDependencies(uniformPath, dependencies, dependencyInfos);

		pathToTypeDependencies.add(uniformPath, new ArrayList<>(dependencies));
	}

	/** Builds a mapping from type names to files that use/declare those types. */
	private ListMap<String, String> buildTypesToFilesMapping(
			PairList<String, ArrayList<TypeDependencies>> typeDependencies) throws StorageException {
		Set<String> allDependencies = new HashSet<>();
		for (int i = 0; i < typeDependencies.size(); i++) {
			for (TypeDependencies dependency : typeDependencies.getSecond(i)) {
				allDependencies.addAll(dependency.getDependencies());
			}
		}
		List<String> allDependenciesToLoad = new ArrayList<>(allDependencies);
		ListMap<String, String> typesToFiles = new ListMap<>();
		// The returned lists are matched to the requested types by position, which is why the set
		// is first fixed into a list.
		List<List<String>> allFilesLists = typeIndex.getFilesForTypes(allDependenciesToLoad);
		for (int i = 0; i < allDependenciesToLoad.size(); i++) {
			typesToFiles.addAll(allDependenciesToLoad.get(i), allFilesLists.get(i));
		}
		return typesToFiles;
	}

	/**
	 * Collects dependencies uploaded by external tools. This information is directly added to the list of dependencies.
	 */
	private static void collectExternallyUploadedDependencies(String path,
			List<TypeDependencies> dependencies,
			ListMap<String, ExternalDependencyInfo> dependencyInfos) {
		// Files without uploaded data get no extra entry.
		List<ExternalDependencyInfo> externalDependencyInfos = dependencyInfos.getCollection(path);
		if (externalDependencyInfos == null || externalDependencyInfos.isEmpty()) {
			return;
		}
		// All uploads for one file are merged into a single TypeDependencies entry, grouping
		// locations by target. For example, two uploads naming the same target yield one key with
		// both location lists.
		ListMap<String, TextRegionLocation> dependencyLocations = new ListMap<>();
		for (ExternalDependencyInfo externalDependencyInfo : externalDependencyInfos) {
			for (ExternalDependencyInfo.Dependency externalDependency : externalDependencyInfo.getDependencies()) {
				dependencyLocations.addAll(externalDependency.getTarget(), externalDependency.getLocations());
			}
		}
		dependencies.add(new TypeDependencies(path, dependencyLocations));
	}
	
	/** Given an element, its type dependencies and a map of types to files this returns a list of
	 * all files that this element depends on. */
	private ArrayList<String> getFileDependencies(TokenElementInfo tokenElementInfo,
			List<TypeDependencies> dependencies, ListMap<String, String> typesToFiles) {
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(tokenElementInfo.getLanguage());
		Set<String> result = new HashSet<>();
		List<String> dependencyList = new ArrayList<>();
		for (TypeDependencies dependency : dependencies) {
			dependencyList.addAll(dependency.getDependencies());
		}
		for (int i=0; i < dependencyList.size(); i++) {
			// A type that no indexed file declares counts as third-party. When enabled, the type
			// name itself, not a path, goes into the result.
			List<String> uniformPaths = typesToFiles.getCollection(dependencyList.get(i));
			if (uniformPaths == null || uniformPaths.isEmpty()) {
				if (includeThirdPartyDependencies) {
					result.add(dependencyList.get(i));
				}
				continue;
			}
			Set<String> paths = new HashSet<String>(uniformPaths);
			// A file declaring a type it also uses must not depend on itself.
			paths.remove(tokenElementInfo.getUniformPath());
			result.addAll(typeDependencyMappingStrategy.filterDependencies(
					tokenElementInfo.getUniformPath(), paths));
		}
		// The set removes duplicates and the sort gives a stable order for the stored value.
		return new ArrayList<>(CollectionUtils.sort(result));
	}
	
	/** Gets all files that have the given uniform paths as dependencies. */
	private List<String> getInverseDependencies(List<String> uniformPaths)
			throws StorageException {
		ArrayList<String> result = new ArrayList<String>();
		// Paths without an inverse entry yield null. The result may hold duplicates, which the
		// caller's set absorbs.
		for (ArrayList<String> value : inverseDependencyIndex.getValues(uniformPaths)) {
			if (value != null) {
				result.addAll(value);
			}
		}
		return result;
	}
}
