/*
 * Produces Magik findings about types and methods that span files, such as methods written for
 * types declared elsewhere or types and methods declared in several files. When the content delta
 * touches any Magik path, it reloads type and method data for every Magik file. It then analyzes
 * each file on its own, runs two global passes that append to the same per-path finding lists, and
 * writes the result. The type and method maps in the fields are filled by preloading and only read
 * afterwards.
 */
package com.melnevo.index.analysis;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.MethodToTypeMappingIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Magik specific findings analysis. As this requires all types in all files, we have to perform a full analysis of the
 * entire content if anything changes.
 */
@ASolmeRioProcessor(description = "Magik specific findings analysis.")
public class MagikFindingAnalysis extends ContentIndexInputProcessorBase {

	/**
	 * All findings from this processor are removed and written under this partition only.
	 */
	private static final String FINDINGS_INDEX_PARTITION = "magik-findings";
	public static final String FINDINGS_CATEGORY = "magik";

	/**
	 * These group ids are used both as finding groups and as name prefixes of the exclusion filter
	 * parameters below.
	 */
	public static final String GROUP_METHOD_FOR_TYPE_IN_OTHER_FILE = "method-for-type-in-other-file";
	public static final String GROUP_METHOD_FOR_UNDEFINED_TYPE = "method-for-undefined-type";
	public static final String GROUP_DUPLICATE_TYPE = "duplicate-type";
	public static final String GROUP_DUPLICATE_METHOD = "duplicate-method";
	public static final String GROUP_MULTIPLE_TYPES = "multiple-types";

	/** Index to read the schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** Findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	/** Index to read type information from */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index to get type information from.")
	public TypeIndex typeIndex;

	/** Index to read type to method information from */
	@ASolmeRioFieldParameter(parameter = "method-to-type-map", attribute = "r-index", description = "The index to get method/type information from.")
	public MethodToTypeMappingIndex methodToTypeMappingIndex;

	/**
	 * Only three groups get an exclusion filter; multiple-types and duplicate-type findings are
	 * reported without any path exclusion.
	 */
	@ASolmeRioParameterObject(namePrefix = GROUP_METHOD_FOR_UNDEFINED_TYPE, descriptionPrefix = "Method for undefined type: ")
	public FindingExclusionFilter methodForUndefinedTypeFilter = new FindingExclusionFilter();

	@ASolmeRioParameterObject(namePrefix = GROUP_METHOD_FOR_TYPE_IN_OTHER_FILE, descriptionPrefix = "Method for type in other file: ")
	public FindingExclusionFilter methodTypeInOtherFilter = new FindingExclusionFilter();

	@ASolmeRioParameterObject(namePrefix = GROUP_DUPLICATE_METHOD, descriptionPrefix = "Duplicate method: ")
	public FindingExclusionFilter duplicateMethodFilter = new FindingExclusionFilter();

	// Global type registry: file -> declared types and type name -> files that declare that type
	private final SetMap<String, String> pathToTypes = new SetMap<>();
	/**
	 * A type declared in two files has both paths here; this is what the duplicate-type pass and
	 * the other-file check rely on.
	 */
	private final SetMap<String, String> typeToPaths = new SetMap<>();

	// Type/method mapping
	private Map<String, SetMap<String, String>> pathToTypeMethodMap;
	// Types to paths that declare methods for that type
	private final SetMap<String, String> typeToPathsWithMethods = new SetMap<>();

	@Override
	public Void process() throws SolmeRioException {
		// Deleted Magik paths are kept so their old findings can be removed after the new ones are
		// computed.
		List<String> magikFilesInDelta = filterMagikPaths(contentDelta.getDeletedKeysAsStrings());
		// Added or changed Magik paths are only checked for presence. Any Magik change triggers a
		// full run because types in one file affect findings in others.
		if (magikFilesInDelta.isEmpty() && filterMagikPaths(contentDelta.getAddedOrChangedKeysAsStrings()).isEmpty()) {
			return null;
		}

		List<String> allMagikPaths = filterMagikPaths(contentIndex.getAllKeys());
		// Must run before analyzeElement, which reads pathToTypes, typeToPaths and
		// pathToTypeMethodMap.
		preloadTypeData(allMagikPaths);

		// Every Magik path gets an entry, even an empty list, so the global passes can call
		// findings.get for any path that declares a type or method.
		Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();
		for (String path : allMagikPaths) {
			findings.put(path, analyzeElement(path));
		}

		performGlobalTypeAnalysis(findings);
		performGlobalMethodAnalysis(findings);

		// Findings of deleted files are removed first, then findings for all current Magik paths
		// are written with the current schema.
		findingsIndex.removeFindings(FINDINGS_INDEX_PARTITION, magikFilesInDelta);
		findingsIndex.setFindings(FINDINGS_INDEX_PARTITION, new PairList<>(findings),
				schemaIndex.getFindingsSchema());

		return null;
	}

	private void preloadTypeData(List<String> allMagikPaths) throws StorageException {
		// The returned list runs parallel to the input paths. A null entry means no type data for
		// that path and is skipped; for example, paths [a, b] with result [[T], null] record only
		// a as declaring T.
		List<List<String>> pathToDeclaredTypes = typeIndex.getTypeNamesForFiles(allMagikPaths);
		// store path and its types
		for (int i = 0; i < allMagikPaths.size(); i++) {
			if (pathToDeclaredTypes.get(i) != null) {
				pathToTypes.addAll(allMagikPaths.get(i), pathToDeclaredTypes.get(i));
				for (String type : pathToDeclaredTypes.get(i)) {
					typeToPaths.add(type, allMagikPaths.get(i));
				}
			}
		}

		// store path and its types to methods mapping
		pathToTypeMethodMap = this.methodToTypeMappingIndex.getPathToTypeMethodMap(allMagikPaths);
		// Inverts each path's type-to-methods map into type to the paths that define methods for
		// it.
		for (Entry<String, SetMap<String, String>> pathToTypeMethodEntry : pathToTypeMethodMap.entrySet()) {
			String path = pathToTypeMethodEntry.getKey();
			SetMap<String, String> typeToMethodMap = pathToTypeMethodEntry.getValue();
			for (String type : typeToMethodMap.getKeys()) {
				typeToPathsWithMethods.add(type, path);
			}
		}
	}

	/**
	 * Reports, for one file, multiple regular types and every type that has methods here but is
	 * not declared here. Such a type gets an other-file finding if any file declares it, listing
	 * those files as siblings; otherwise it gets an undefined-type finding. The filters are
	 * checked against this file's path.
	 */
	private ArrayList<IndexFinding> analyzeElement(String uniformPath) {
		ArrayList<IndexFinding> findingList = new ArrayList<>();

		// Files without declared types fall back to an empty set, so each of their method types
		// counts as not declared here.
		Set<String> magikTypesDeclaredHere = Optional.ofNullable(pathToTypes.getCollection(uniformPath))
				.orElseGet(Collections::emptySet);

		checkRegularTypes(uniformPath, findingList, magikTypesDeclaredHere);

		// This relies on the method map holding an entry for every analyzed path.
		Set<String> typesWithMethodsButNotDeclared = CollectionUtils.differenceSet(pathToTypeMethodMap.get(uniformPath).getKeys(),
				magikTypesDeclaredHere);
		for (String type : typesWithMethodsButNotDeclared) {
			if (typeToPaths.containsCollection(type)) {
				if (methodTypeInOtherFilter.isPathExcluded(uniformPath)) {
					continue;
				}
				findingList.add(createFinding(GROUP_METHOD_FOR_TYPE_IN_OTHER_FILE,
						"File defines methods for type " + type + ", which is actually defined in other file",
						uniformPath, typeToPaths.getCollection(type)));
			} else {
				if (methodForUndefinedTypeFilter.isPathExcluded(uniformPath)) {
					continue;
				}
				findingList.add(createFinding(GROUP_METHOD_FOR_UNDEFINED_TYPE,
						"File defines methods for type " + type
								+ ", which was not defined in the code base. Possible modification of a system library.",
						uniformPath, Collections.emptyList()));
			}
		}
		return findingList;
	}

	/**
	 * Names starting with "proc:" are ignored. For example, declared {A, B, proc:x} leaves [A, B],
	 * which gives a multiple-types finding.
	 */
	private static void checkRegularTypes(String uniformPath, ArrayList<IndexFinding> findingList,
			Set<String> magikTypesDeclaredHere) {
		List<String> regularTypesDeclaredHere = CollectionUtils.filter(magikTypesDeclaredHere, MagikFindingAnalysis::isRegularType);
		// check 1 multiple types in file
		if (regularTypesDeclaredHere.size() > 1) {
			findingList.add(createFinding(GROUP_MULTIPLE_TYPES, "File declares more than one type: " + regularTypesDeclaredHere, uniformPath,
					Collections.emptyList()));
		}
	}

	private static boolean isRegularType(String p) {
		return !p.startsWith("proc:");
	}

	/**
	 * For each non-"proc:" type declared in two or more files, each declaring file gets a finding
	 * whose siblings are the other files; for example, T in a, b, c gives a the siblings b and c.
	 */
	private void performGlobalTypeAnalysis(Map<String, ArrayList<IndexFinding>> findings) {
		for (String type : typeToPaths.getKeys()) {
			if (type.startsWith("proc:")) {
				continue;
			}
			Set<String> pathsDeclaringType = typeToPaths.getCollection(type);
			if (pathsDeclaringType.size() <= 1) {
				continue;
			}
			for (String uniformPath : pathsDeclaringType) {
				Set<String> sibilings = CollectionUtils.differenceSet(pathsDeclaringType, Collections.singleton(uniformPath));
				String message = "Type " + type + " defined here is also defined in other files";
				findings.get(uniformPath).add(createFinding(GROUP_DUPLICATE_TYPE, message, uniformPath, sibilings));
			}
		}
	}

	/**
	 * Methods are keyed as type + "." + method, so equal method names on different types are not
	 * duplicates. For example, T.m defined in x and y gives x and y one finding each.
	 */
	private void performGlobalMethodAnalysis(Map<String, ArrayList<IndexFinding>> findings) {
		SetMap<String, String> methodToPaths = new SetMap<>();
		for (Entry<String, SetMap<String, String>> pathToTypeMethodMapEntry : pathToTypeMethodMap.entrySet()) {
			String uniformPath = pathToTypeMethodMapEntry.getKey();
			SetMap<String, String> typeToMethodsMap = pathToTypeMethodMapEntry.getValue();
			for (String type : typeToMethodsMap.getKeys()) {
				for (String method : typeToMethodsMap.getCollection(type)) {
					methodToPaths.add(type + "." + method, uniformPath);
				}
			}
		}

		for (String method : methodToPaths.getKeys()) {
			Set<String> pathsDeclaringMethod = methodToPaths.getCollection(method);
			// Excluded paths are dropped before counting, so they neither receive a finding nor
			// count as partners; for example, T.m in x and y with y excluded leaves one path and
			// no finding.
			pathsDeclaringMethod.removeIf(p -> duplicateMethodFilter.isPathExcluded(p));
			if (pathsDeclaringMethod.size() <= 1) {
				continue;
			}
			for (String uniformPath : pathsDeclaringMethod) {
				String message = "Method " + method + " defined here is also defined in other files";
				Set<String> sibilings = CollectionUtils.differenceSet(pathsDeclaringMethod, Collections.singleton(uniformPath));
				findings.get(uniformPath).add(createFinding(GROUP_DUPLICATE_METHOD, message, uniformPath, sibilings));
			}
		}
	}

	/**
	 * The file path serves as both location values, and siblings are sorted so their order does
	 * not depend on set iteration.
	 */
	private static IndexFinding createFinding(String group, String message, String uniformPath,
			Collection<String> siblingPaths) {
		IndexFinding f = new IndexFinding(group, FINDINGS_CATEGORY, message, new ElementLocation(uniformPath,
				uniformPath));
		for (String siblingPath : CollectionUtils.sort(siblingPaths)) {
			f.addSiblingLocation(new ElementLocation(siblingPath, siblingPath));
		}
		return f;
	}

	/**
	 * Keeps only paths whose language, detected from the path, is Magik.
	 */
	static List<String> filterMagikPaths(List<String> allPaths) {
		return CollectionUtils.filter(allPaths, p -> ELanguage.fromPath(p) == ELanguage.MAGIK);
	}
}
