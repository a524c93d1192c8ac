/*
 * Checks Magik source trees for load-list and module-definition consistency and writes the results
 * as findings into one partition of the findings index. process first collects every module.def
 * path and parses every load_list.txt into a set of entries, keeping both in instance fields that
 * the later checks read, so this preloading must come before any check. Each Magik file and each
 * load list is then looked up in the load list of its enclosing directory, and module definitions
 * are checked for types declared by more than one file and for types no module depends on.
 * Findings are gathered per uniform path and replace the whole partition at the end.
 */
package com.melnevo.index.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Magik module specific findings analysis. */
@ASolmeRioProcessor(description = "Magik module specific findings analysis.")
public class MagikModuleAnalysis extends ContentIndexInputProcessorBase {

	/** The index to read the findings schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** The index to return findings in. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index.")
	public FindingsIndex findingsIndex;

	/** The index to obtain the types of files. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index to get type information from.")
	public TypeIndex typeIndex;

	/** The index to obtain the dependencies of files. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "r-index", description = "The index to get type dependency information from.")
	public TypeDependencyIndex typeDependencyIndex;

	/** The name of module defition files. */
	private static final String MODULE_DEF_NAME = "module.def";

	/** The name of load list files. */
	private static final String LOAD_LIST_NAME = "load_list.txt";

	/** The finding partition key. */
	private static final String FINDINGS_INDEX_PARTITION = "magik-module-findings";

	/** Finding group for notification that module is not found in the load list. */
	public static final String GROUP_NOT_IN_LOAD_LIST = "not-in-load-list";

	/** Finding group for notification that loaded module is not used. */
	public static final String GROUP_UNUSED_MODULE = "unused-module";

	/** Finding group for notification about duplicate module definitions. */
	public static final String GROUP_DUPLICATE_MODULE = "duplicate-module";

	/** All paths of module definition files. */
	private final Set<String> modulePaths = new HashSet<>();

	/** Map from path of load list to the set of files mentioned in that load list. */
	private final Map<String, Set<String>> loadListContents = new HashMap<>();

	@Override
	public Void process() throws SolmeRioException {
		// Every key of the content index is a candidate: the Magik subset drives the per-file
		// check, while the full list is also scanned for module.def and load_list.txt files.
		List<String> allPaths = contentIndex.getAllKeys();
		List<String> magikPaths = MagikFindingAnalysis.filterMagikPaths(allPaths);
		// Module definitions are recognized by file name alone, in any directory; this set must be
		// filled before the load-list checks because checkLoadList consults it through isModule.
		modulePaths
				.addAll(CollectionUtils.filter(allPaths, path -> UniformPathUtils.getElementName(path).equals(MODULE_DEF_NAME)));
		preloadLoadLists(allPaths);
		// Findings are keyed by uniform path, and a path that passes its check still gets an entry
		// holding an empty list.
		Map<String, ArrayList<IndexFinding>> findings = new HashMap<>();

		for (String path : magikPaths) {
			findings.put(path, checkLoadListPresentForMagikFile(path));
		}

		for (String path : loadListContents.keySet()) {
			findings.put(path, checkLoadList(path));
		}

		checkModuleConstraints(findings);

		// The whole partition is cleared before writing, so findings for paths absent from this
		// run do not remain.
		findingsIndex.removeFindings(Collections.singletonList(FINDINGS_INDEX_PARTITION));
		findingsIndex.setFindings(FINDINGS_INDEX_PARTITION, new PairList(findings), schemaIndex.getFindingsSchema());

		return null;
	}

	/** Preloads all load list files. */
	private void preloadLoadLists(List<String> allPaths) throws StorageException {
		List<String> loadListPaths = CollectionUtils.filter(allPaths, path -> UniformPathUtils.getElementName(path)
				.equals(MagikModuleAnalysis.LOAD_LIST_NAME));

		// Each load list becomes a set of its trimmed, non-empty, comment-free lines, keyed by the
		// load list's own uniform path; a line such as "foo   # note" is stored as "foo", and
		// repeated entries collapse into one.
		for (TokenElementInfo element : contentIndex.getValues(loadListPaths)) {
			List<String> lines = StringUtils.splitLinesAsList(element.getText());

			// ignore anything after (and including) a # as that's the comment char
			List<String> withoutComments = CollectionUtils.map(lines, line -> line.replaceAll("#.*$", "").trim());

			Set<String> content = new HashSet<>(
					CollectionUtils.filter(withoutComments, ((Predicate<String>) StringUtils::isEmpty).negate()));
			loadListContents.put(element.getUniformPath(), content);
		}
	}

	private ArrayList<IndexFinding> checkLoadListPresentForMagikFile(String elementPath) {
		ArrayList<IndexFinding> findings = new ArrayList<>();
		String baseName = UniformPathUtils.getElementName(elementPath);
		// A Magik file counts as listed if the load list holds either its full file name or the
		// name returned by removeLastPart with '.', so both spellings of an entry are accepted.
		String baseNameNoExtension = StringUtils.removeLastPart(baseName, '.');

		checkLoadListEntryFor(elementPath, findings, baseName, baseNameNoExtension);

		return findings;

	}

	/**
	 * Shared by both load-list checks: it derives which load list must mention elementPath and
	 * adds at most one not-in-load-list finding to the given list, reading only the preloaded
	 * contents.
	 */
	private void checkLoadListEntryFor(String elementPath, ArrayList<IndexFinding> findings, String... possibleNames) {
		String parentPath = UniformPathUtils.getParentPath(elementPath);

		if (UniformPathUtils.getElementName(elementPath).equals(LOAD_LIST_NAME)) {
			// a load list is listed in the load list of the enclosing directory
			parentPath = UniformPathUtils.getParentPath(parentPath);
		}

		// For "a/b/foo.magik" this yields "a/b/load_list.txt"; for "a/b/load_list.txt" the extra
		// step above yields "a/load_list.txt".
		String loadListPath = UniformPathUtils.concatenate(parentPath, LOAD_LIST_NAME);

		Set<String> loadListContent = loadListContents.get(loadListPath);

		// A missing key means no load list was preloaded at that exact path, so the file is
		// reported without any entry being compared.
		if (loadListContent == null) {
			findings.add(createFinding(GROUP_NOT_IN_LOAD_LIST,
					"Load list expected at " + loadListPath + " is missing.", elementPath));
		} else {
			// Entries are compared as exact strings, and a match on any one of possibleNames is
			// enough.
			boolean isNotContained = CollectionUtils.intersectionSet(loadListContent, Arrays.asList(possibleNames))
					.isEmpty();

			if (isNotContained) {
				findings.add(createFinding(GROUP_NOT_IN_LOAD_LIST,
						"Load list at " + loadListPath + " does not contain entry for this file.", elementPath));
			}
		}
	}

	private ArrayList<IndexFinding> checkLoadList(String path) {
		ArrayList<IndexFinding> findings = new ArrayList<>();
		String directoryPath = UniformPathUtils.getParentPath(path);

		// A directory holding a module.def is a module root, and its load list is not required to
		// appear in the parent load list.
		if (!isModule(directoryPath)) {
			String directoryBaseName = UniformPathUtils.getElementName(directoryPath);
			// For "a/b/load_list.txt" the directory name is "b", and "a/load_list.txt" may list it
			// as either "b" or "b/".
			checkLoadListEntryFor(path, findings, directoryBaseName, directoryBaseName + "/");
		}

		return findings;
	}

	private boolean isModule(String directoryPath) {
		return modulePaths.contains(UniformPathUtils.concatenate(directoryPath, MODULE_DEF_NAME));
	}

	/**
	 * Checks for {@link MagikModuleAnalysis#GROUP_DUPLICATE_MODULE} and
	 * {@link MagikModuleAnalysis#GROUP_UNUSED_MODULE} in the given map from
	 * elements to findings.
	 */
	private void checkModuleConstraints(Map<String, ArrayList<IndexFinding>> findings) throws StorageException {
		// The set is copied into a list so that index i of moduleTypes lines up with the i-th path
		// passed to getTypeNamesForFiles.
		List<String> modulePathList = new ArrayList<>(modulePaths);
		List<List<String>> moduleTypes = typeIndex.getTypeNamesForFiles(modulePathList);
		
		SetMap<String, String> typeToPaths = new SetMap<>();

		for (int i = 0; i < modulePathList.size(); ++i) {
			// Every module.def path gets a list here, which lets the loops below and
			// checkForUnusedModules call findings.get(path) without a null result.
			findings.put(modulePathList.get(i), new ArrayList<>());
			
			for (String type : moduleTypes.get(i)) {
				typeToPaths.add(type, modulePathList.get(i));
			}
		}

		// check for duplicate module defintions
		for (int i = 0; i < modulePathList.size(); ++i) {
			for (String type : moduleTypes.get(i)) {
				Set<String> pathsForType = typeToPaths.getCollection(type);

				// A type declared by a single file passes; otherwise every file declaring it
				// receives a duplicate finding.
				if (pathsForType.size() <= 1) {
					continue;
				}

				for (String path : pathsForType) {
					findings.get(path)
							.add(createFinding(MagikModuleAnalysis.GROUP_DUPLICATE_MODULE,
									"Multiple definitions of module " + type, path));
				}
			}
		}

		// check for unused modules
		checkForUnusedModules(typeToPaths, findings);
	}

	private void checkForUnusedModules(SetMap<String, String> typeToPaths,
			Map<String, ArrayList<IndexFinding>> findings) throws StorageException {
		Set<String> usedModules = new HashSet<>();

		// Dependencies are read only for module.def files, so a module counts as used only when
		// some module definition depends on its type; files without an index entry yield null and
		// are skipped.
		for (ArrayList<TypeDependencies> dependencies : typeDependencyIndex.getValues(new ArrayList<>(modulePaths))) {
			if (dependencies == null) {
				continue;
			}

			for (TypeDependencies dependency : dependencies) {
				usedModules.addAll(dependency.getDependencies());
			}
		}

		// Declared module types minus used names: if module A depends on B and nothing depends on
		// A, then A is reported in each file declaring it and B is not.
		HashSet<String> unusedTypes = CollectionUtils.differenceSet(typeToPaths.getKeys(), usedModules);

		for (String unusedType : unusedTypes) {
			for (String path : typeToPaths.getCollection(unusedType)) {
				findings.get(path)
						.add(createFinding(MagikModuleAnalysis.GROUP_UNUSED_MODULE, "Module is never loaded.", path));
			}
		}
	}

	private static IndexFinding createFinding(final String groupName, final String message, String uniformPath) {
		// The category is fixed to "magik", and both location arguments are the element's uniform
		// path.
		return new IndexFinding(groupName, "magik", message, new ElementLocation(uniformPath, uniformPath));
	}
}
