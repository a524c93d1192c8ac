/*
 * Answers a request for the direct dependencies of one file, whose path is taken from the request
 * target. processQuery normalizes that path, rejects inverse combined with types, and requires the
 * "types" index. determineQueryResult then returns the raw type dependencies, the outgoing path
 * dependencies or the incoming ones. Both calculate methods emit one
 * DependencyWithOccurrenceLocation per occurrence line through
 * populateDependenciesWithOccurrenceInfo, and createConciseLocations merges these into one entry
 * per dependency and occurrence-file pair with sorted lines.
 */
package org.solmerio.engine.service.architecture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service returns the direct dependencies of a given element. The element
 * name is given in the URL.
 */
@ASolmeRioService(id = "dependencies", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the list of dependencies for an element.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> or List<TypeDependencies>", description = "Returns the list of dependencies. Returns null if no dependency information is available.")
@ASolmeRioServiceParameterDoc(name = "inverse", description = "If this is set to true, the inverse dependencies onto this file identified by the uniform path are returned. "
		+ "This does not work in combination with the types option "
		+ "and will result in an Exception.")
public class ElementDependencyService extends DependencyServiceBase {

	/**
	 * This parameter allows to specify if only inverse dependencies should be shown
	 */
	public static final String INVERSE_PARAMETER_NAME = "inverse";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query, DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption, boolean types)
			throws ServiceException, StorageException {
		// The permission check runs before the target is parsed or any further index is opened.
		getPermissions().checkReadCurrentProject();
		boolean inverse = query.getBooleanParameter(INVERSE_PARAMETER_NAME);
		// The cleaned target loses one trailing slash, so a target ending in "src/Main.java/" is
		// looked up as "src/Main.java".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// Architecture artifact paths carry a prefix that is removed so the remaining path can be
		// used as an index key.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		// The combination is refused with an exception rather than silently ignoring one of the
		// two flags.
		if (inverse && types) {
			throw new InternalServiceException("The inverse option is not supported when the types option is enabled.");
		}

		// Without the "types" index, type names per file cannot be resolved, so a null payload is
		// returned, as the base class does for missing dependency indexes.
		if (projectIndexExists("types")) {
			return determineQueryResult(query, pathDependencyIndex, typeDependencyIndex, historyAccessOption, types,
					inverse, uniformPath);
		} else {
			return serializeObjectToHttp(null, query);
		}
	}

	private HttpResult determineQueryResult(HttpQuery query, DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex, HistoryAccessOption historyAccessOption, boolean types,
			boolean inverse, String uniformPath) throws StorageException {
		// Maps files to the type names they define; both the incoming and the outgoing calculation
		// rely on it.
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		if (inverse) {
			List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = calculateIncomingDependenciesWithOccurrenceInfo(
					pathDependencyIndex, typeDependencyIndex, historyAccessOption, uniformPath, typeIndex);
			return serializeObjectToHttp(createConciseLocations(incomingDependenciesWithOccurrenceInfo), query);
		} else {
			// Fetched before the branch because the types branch returns it directly and the
			// outgoing calculation searches its location maps.
			List<TypeDependencies> typeDependency = typeDependencyIndex.getValue(uniformPath);
			if (types) {
				// The stored TypeDependencies list is returned as is, without location merging.
				return serializeObjectToHttp(typeDependency, query);
			} else {
				List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = calculateOutgoingDependenciesWithOccurrenceInfo(
						pathDependencyIndex, uniformPath, typeIndex, typeDependency);
				return serializeObjectToHttp(createConciseLocations(outgoingDependenciesWithOccurrenceInfo), query);
			}
		}
	}

	/** Calculates incoming dependencies with occurrence information over all files. */
	private List<DependencyWithOccurrenceLocation> calculateIncomingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex, TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, String uniformPath, TypeIndex typeIndex)
			throws StorageException {
		// get all incoming dependencies for this file /elementName
		DependencyListIndex incomingDependencyIndex = openProjectIndex(DependencyListIndex.class,
				"inverse-dependencies", historyAccessOption);
		// Candidate files that depend on uniformPath according to the inverse index; each one is
		// checked again against the forward index below.
		List<String> inversePathDependencies = incomingDependencyIndex.getValue(uniformPath);

		List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = new ArrayList<>();
		for (String inversePathDependency : inversePathDependencies) {
			// Forward dependencies of the candidate, used only for the containment check below.
			List<String> outgoingDependency = pathDependencyIndex.getValue(inversePathDependency);
			// get the type name(s) of this file /elementName
			List<List<String>> typesForFiles = typeIndex.getTypeNamesForFiles(Arrays.asList(uniformPath));
			// make sure that the outgoing dependency includes this file
			if (!outgoingDependency.contains(uniformPath)) {
				// Candidates whose forward list lacks uniformPath are dropped, so results appear
				// only where both indexes agree.
				continue;
			}

			// The candidate's type dependencies hold the locations where it references types;
			// these are searched for each type defined by uniformPath.
			List<TypeDependencies> typeDependency = typeDependencyIndex.getValue(inversePathDependency);

			// add all TypeDependencies that refer to any type defined by this file
			for (String typeForFile : typesForFiles.get(0)) {

				// typesForFiles.get(0) holds the type names of the single requested file. Each
				// match records the candidate as the dependency, with the location file and line
				// taken from the TextRegionLocation.
				populateDependenciesWithOccurrenceInfo(typeDependency, incomingDependenciesWithOccurrenceInfo,
						inversePathDependency, typeForFile);
			}
		}
		return incomingDependenciesWithOccurrenceInfo;
	}

	/** Calculates outgoing dependencies with occurrence information over all files. */
	private static List<DependencyWithOccurrenceLocation> calculateOutgoingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex, String uniformPath, TypeIndex typeIndex,
			List<TypeDependencies> typeDependency) throws StorageException {
		List<String> outgoingDependency = pathDependencyIndex.getValue(uniformPath);
		// Positionally aligned with outgoingDependency: entry i lists the types defined in file i,
		// which the index-based loop below depends on.
		List<List<String>> typesForFiles = typeIndex.getTypeNamesForFiles(outgoingDependency);

		List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = new ArrayList<>();
		for (int i = 0; i < outgoingDependency.size(); i++) {
			String dependency = outgoingDependency.get(i);
			List<String> typesForFile = typesForFiles.get(i);
			// A file with known type names contributes one entry per referencing occurrence. A
			// null or empty type list falls through to a placeholder.
			if (typesForFile != null && !typesForFile.isEmpty()) {			
				for (String typeForFile : typesForFile) {
					populateDependenciesWithOccurrenceInfo(typeDependency, outgoingDependenciesWithOccurrenceInfo, dependency, typeForFile);
				}
			} else {
				// The placeholder has no location file and line -1, which keeps the dependency in
				// the result. createConciseLocations later groups it with line list [-1].
				outgoingDependenciesWithOccurrenceInfo.add(new DependencyWithOccurrenceLocation(dependency, "", -1));
			}
		}
		return outgoingDependenciesWithOccurrenceInfo;
	}	
	
	/** Populates dependencies with occurrence information. */
	private static void populateDependenciesWithOccurrenceInfo(List<TypeDependencies> typeDependency,
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo, String dependency,
			String typeForFile) {
		// Each TypeDependencies entry is checked for recorded locations of typeForFile. Entries
		// without one are skipped, so a type adds nothing unless it is actually referenced.
		for (TypeDependencies dependencies : typeDependency) {
			Map<String, List<TextRegionLocation>> dependencyLocations = dependencies.getDependencyLocations();
			List<TextRegionLocation> textRegionLocations = dependencyLocations.get(typeForFile);
			if (textRegionLocations != null) {
				for (TextRegionLocation textRegionLocation : textRegionLocations) {
					dependenciesWithOccurrenceInfo.add(new DependencyWithOccurrenceLocation(dependency,
							textRegionLocation.getUniformPath(), textRegionLocation.getRawStartLine()));
				}
			}
		}
	}	
	
	/**
	 * Builds concise locations for {@link DependencyWithOccurrenceLocation} with
	 * the dependency location lines. {@link DependencyWithOccurrenceLocation}s can
	 * have multiple occurrence (at different location). Providing each location as
	 * separate entry would be too verbose, as the locations are only line numbers.
	 * Therefore, a {@link DependencyWithOccurrenceLocation} with all locations is
	 * created for a given dependency and its location. For example,
	 * Project/src/Main.java (Locations 1,2,3) -> Project/lib/lib1.jar and
	 * Project/src/Main.java (Location 5,6) -> Project/lib/lib1.jar are converted to
	 * Project/src/Main.java (Locations 1,2,3,5,6) -> Project/lib/lib1.jar.
	 */
	private static List<DependencyWithOccurrenceLocation> createConciseLocations(
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo) {

		// Groups occurrence lines under a key made of the dependency path and the occurrence file,
		// relying on DependencyLocationKey's equals and hashCode.
		SetMap<DependencyLocationKey, Integer> dependencyLocationMap = new SetMap<>();
		for (DependencyWithOccurrenceLocation dependencyWithOccurrenceLocation : dependenciesWithOccurrenceInfo) {
			DependencyLocationKey locationKey = new DependencyLocationKey(dependencyWithOccurrenceLocation.dependencyUniformPath, dependencyWithOccurrenceLocation.dependencyLocationUniformPath);
			// Only the single-line field is read, so the input must come from the
			// single-occurrence constructor.
			dependencyLocationMap.add(locationKey, dependencyWithOccurrenceLocation.dependencyLocation);
		}

		// Sort the values
		List<DependencyWithOccurrenceLocation> finalDependencyWithOccurrenceLocation = new ArrayList<>();
		UnmodifiableSet<DependencyLocationKey> keys = dependencyLocationMap.getKeys();
		for (DependencyLocationKey key : keys) {
			// The lines are copied into a list and sorted ascending, so lines {5, 1, 3} become [1,
			// 3, 5].
			List<Integer> values = new ArrayList<>(dependencyLocationMap.getCollection(key));
			Collections.sort(values);
			// Output entries use the list constructor, so their dependencyLocation is -1 and the
			// lines are held in dependencyLocations.
			finalDependencyWithOccurrenceLocation.add(new DependencyWithOccurrenceLocation(key.dependencyUniformPath, key.dependencyLocationUniformPath, values));
		}
		return finalDependencyWithOccurrenceLocation;
	}

	/** Key of a dependency and the file containing its occurrences. */
	private static class DependencyLocationKey {

		private final String dependencyUniformPath;

		private final String dependencyLocationUniformPath;

		/** Constructor */
		public DependencyLocationKey(String dependencyUniformPath, String dependencyLocationUniformPath) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
		}

		@Override
		public int hashCode() {
			// hashCode and equals use the same two fields, which keeps the grouping consistent;
			// null paths are tolerated through Objects.
			return Objects.hash(dependencyUniformPath, dependencyLocationUniformPath);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DependencyLocationKey)) {
				return false;
			}

			DependencyLocationKey data = (DependencyLocationKey) obj;
			return Objects.equals(dependencyLocationUniformPath, data.dependencyLocationUniformPath)
					&& Objects.equals(dependencyUniformPath, data.dependencyUniformPath);
		}

	}

	/** A dependency along with the locations of its occurrences. */
	public static class DependencyWithOccurrenceLocation {

		/** Uniform path of the dependency. */
		private final String dependencyUniformPath;

		/** Uniform path of the file in which the dependency occurs. */
		private final String dependencyLocationUniformPath;

		/** Line of the dependency in the file. */
		private final int dependencyLocation;
		
		/** Lines of the dependency in the file. */
		private final List<Integer> dependencyLocations;
		
		/** Constructor */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath, String dependencyLocationUniformPath, int dependencyLocation) {
			super();
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = dependencyLocation;
			// The single-occurrence form starts with an empty list; its line stays in
			// dependencyLocation until createConciseLocations moves it into a list.
			this.dependencyLocations = new ArrayList<>();
		}

		/** Constructor */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath, String dependencyLocationUniformPath, List<Integer> dependencyLocations) {
			super();
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			// -1 here means the lines are held in dependencyLocations instead of the single field.
			this.dependencyLocation = -1;
			this.dependencyLocations = dependencyLocations;
		}
		
		/** {@inheritDoc} */
		@Override
		public String toString() {
			// dependencyLocation is not printed, so an entry built with the single-line
			// constructor shows an empty list.
			return dependencyUniformPath + ", " + dependencyLocationUniformPath + ", " + dependencyLocations;
		}
		
		/** Getter */
		public String getDependencyUniformPath() {
			return dependencyUniformPath;
		}
		
		/** Getter */
		public String getDependencyLocationUniformPath() {
			return dependencyLocationUniformPath;
		}

		/** Getter */
		public int getDependencyLocation() {
			return dependencyLocation;
		}
		
		/** Getter */
		public List<Integer> getDependencyLocations() {
			// Returns the field itself, so changes made by a caller also change this object.
			return dependencyLocations;
		}		
	}

}
