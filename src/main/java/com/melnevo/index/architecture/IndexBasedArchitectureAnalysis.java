/*
 * Assesses one architecture definition against the code's dependencies and stores the results in
 * the shared indexes. The changed architecture path goes through several steps in order. First its
 * text is read from the content index. Then a dependency scope is built from the type dependency
 * index, keyed by file or by type as the definition asks. The assessment and any orphan findings
 * are written next, and violation findings are set for every file key of the file dependency index
 * last. All inputs and outputs are the injected index fields, which the framework fills before
 * process runs.
 */
package com.melnevo.index.architecture;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.assessment.shared.ArchitectureAssessor;
import org.solmerio.engine.architecture.assessment.shared.IComponent;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.IFileDependencyFilteringStrategy;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Pipeline processor whose public fields are bound by their parameter annotations; it keeps no
 * state of its own between runs.
 */
@ASolmeRioProcessor(description = "Index-based architecture analysis for updating the assessment for a single "
        + "architecture and synchronizing architecture findings.")
public class IndexBasedArchitectureAnalysis extends SolmeRioProcessorBase {

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The change information on the architecture references */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "delta", description = "The delta.")
	public KeyDelta changes;

	/** The file dependency index contains the dependencies between files. */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "r-index", description = "The index storing the "
			+ "file dependencies")
	public DependencyListIndex fileDependencyIndex;

	/** The type dependency index. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "r-index", description = "The index storing "
			+ "the type dependencies")
	public TypeDependencyIndex typeDependencyIndex;

	/** The type index. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index storing the types")
	public TypeIndex typeIndex;

	/** The findings index to synchronize architecture findings. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index to "
			+ "synchronize architecture findings.")
	public FindingsIndex findingsIndex;

	/** The index for storing the architecture assessment. */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "rw-index", optional =
			false, description = "The index for storing the assessment")
	public ArchitectureAssessmentIndex assessmentIndex;

	/** The findings index to write orphans to. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings index "
			+ "to write orphans to.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision "
			+ "currently processed.")
	public CommitDescriptor commit;

	/** For failures-to-map to architecture elements */
	public static final String ORPHANS_FINDING_GROUP = "Unmatched Types";

	/** Orphan findings */
	public static final String ARCHITECTURE_ORPHANS_FINDINGS_PARTITION = "architecture-orphans";

	@Override
	public Object process() throws SolmeRioException {
		// Only added or changed keys are read, so a delta that only removes architecture files
		// makes this processor do nothing.
		List<String> addedOrChanged = changes.getAddedOrChangedKeysAsStrings();
		if (addedOrChanged.isEmpty()) {
			return null;
		}
		// Precondition: one architecture per run. A delta that adds two architecture files fails
		// this assertion instead of processing both.
		CCSMAssert.isTrue(addedOrChanged.size() == 1, "Expecting exactly 1 addition, but was: " + changes);
		String uniformPath = addedOrChanged.get(0);

		// The result is returned through index writes only; process itself always returns null.
		processArchitecture(uniformPath);

		return null;
	}

	/** Perform analysis */
	private void processArchitecture(String uniformPath) throws AssertionError, StorageException, SolmeRioException {
		// The definition must be read first, because whether it is file based decides which scope
		// shape is built.
		ArchitectureDefinition architectureDefinition = readArchitecture(uniformPath);

		// Maps each type name to the files that declare it. The same map feeds scope building, the
		// lookup and, through the lookup, finding creation.
		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();
		// The scope keys are file paths in file-based mode and type names otherwise; in both cases
		// external targets also get empty entries.
		Map<String, ListMap<String, TextRegionLocation>> dependencies = getDependencies(architectureDefinition.isFileBased(), typeToFilesLookup);
		ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architectureDefinition, typeToFilesLookup);

		// performAssessment returns the very instance it received, so annotatedArchitecture and
		// architectureDefinition are the same object.
		ArchitectureDefinition annotatedArchitecture = performAssessment(uniformPath, architectureDefinition,
				dependencies, typeToFileLookup);

		// Runs after the assessment and orphan findings have been written, so violation findings
		// come from the annotated definition.
		createFindings(uniformPath, typeToFileLookup, dependencies, annotatedArchitecture);
	}

	/** Create findings on a file index level based on the annotated architecture */
	private void createFindings(String uniformPath, ITypeToFileLookup typeToFileLookup, Map<String,
			ListMap<String, TextRegionLocation>> dependencies, ArchitectureDefinition annotatedArchitecture)
			throws StorageException {
		ArchitectureFindingCreator architectureFindingCreator = new ArchitectureFindingCreator(annotatedArchitecture, typeToFileLookup, dependencies);
		// Findings are grouped by the file they belong to.
		SetMap<String, IndexFinding> findings = architectureFindingCreator.createFindings();

		PairList<String, ArrayList<IndexFinding>> findingValues = new PairList<>();
		// Every file known to the dependency index gets an entry, with an empty list when it has
		// no findings. Findings whose file is not a key there are never written.
		for (String file : fileDependencyIndex.getAllKeys()) {
			findingValues.add(file, new ArrayList<>(findings.getCollectionOrEmpty(file)));
		}
		// No write happens when the file dependency index has no keys.
		if (!findingValues.isEmpty()) {
			findingsIndex.setFindings(uniformPath, findingValues, findingsSchemaIndex.getFindingsSchema());
		}

	}

	/** Perform assessment, annotate architecture, and create findings */
	private ArchitectureDefinition performAssessment(String uniformPath, ArchitectureDefinition architectureDefinition,
			Map<String, ListMap<String, TextRegionLocation>> scope, ITypeToFileLookup typeToFileLookup)
			throws SolmeRioException, AssertionError {
		// The annotater is built over the scope, whose keys are files or types depending on the
		// mode chosen earlier.
		ArchitectureAnnotater annotater = new ArchitectureAnnotater(architectureDefinition, scope);
		ArchitectureAssessor assessor = annotater.getAssessor();
		annotater.annotateArchitectureWithResult();
		// Queried only after annotateArchitectureWithResult has run on the same annotater.
		logTypesMatchingMultipleComponents(assessor.getTypesMatchingMultipleComponents());

		// Writes the assessment and orphan findings before the caller creates violation findings.
		writeAssessment(uniformPath, architectureDefinition, typeToFileLookup);
		return architectureDefinition;
	}

	/** Writes the assessment to the index */
	private void writeAssessment(String uniformPath, ArchitectureDefinition annotatedArchitecture,
			ITypeToFileLookup typeToFileLookup) throws SolmeRioException {
		getLogger().info("Writing architecture assessment for " + uniformPath);

		// The conversion needs the type lookup and the type index to relate annotated components
		// to types and files.
		ArchitectureAssessmentInfo architectureAssessment = ArchitectureAssessmentInfoUtils
				.convertToAssessmentInfo(annotatedArchitecture, typeToFileLookup, typeIndex);
		// Stored under the architecture's own path, so one assessment exists per architecture
		// file.
		assessmentIndex.setValue(uniformPath, architectureAssessment);

		ArrayList<IndexFinding> orphanFindings = createOrphanFindings(uniformPath, annotatedArchitecture);
		// Written into a dedicated partition keyed by the architecture path. The call happens even
		// with an empty list, for example when the finding creation mode is not
		// VIOLATIONS_ORPHANS.
		findingsIndex.setFindings(ARCHITECTURE_ORPHANS_FINDINGS_PARTITION, uniformPath, orphanFindings,
				findingsSchemaIndex.getFindingsSchema());
	}

	/** Create warnings for all unmatched types */
	private static ArrayList<IndexFinding> createOrphanFindings(String uniformPath,
			ArchitectureDefinition annotatedArchitecture) {
		ArrayList<IndexFinding> orphanFindings = new ArrayList<>();
		// Only the VIOLATIONS_ORPHANS mode produces orphan findings; every other mode yields an
		// empty list.
		if (annotatedArchitecture.getFindingCreation() != EFindingCreationType.VIOLATIONS_ORPHANS) {
			return orphanFindings;
		}

		for (String orphan : annotatedArchitecture.getOrphans()) {
			// Each orphan is located at the architecture file itself. An orphan "a.B" gives the
			// message "Unmatched type: `a.B`".
			IndexFinding finding = new IndexFinding(ORPHANS_FINDING_GROUP, "Architecture Conformance",
					"Unmatched type: `" + orphan + "`", new ElementLocation(uniformPath, uniformPath));
			orphanFindings.add(finding);
		}
		return orphanFindings;
	}

	/**
	 * Log types that match to more than one component in the architecture
	 * definition.
	 */
	private void logTypesMatchingMultipleComponents(ListMap<String, IComponent> typesMatchingMultipleComponents) {
		for (String type : typesMatchingMultipleComponents.getKeys()) {
			List<IComponent> matchingComponents = typesMatchingMultipleComponents.getCollection(type);

			StringBuilder message = new StringBuilder();
			message.append("Type '");
			message.append(type);
			message.append("' can be mapped to more than one component (");
			for (IComponent component : matchingComponents) {
				// An identity comparison with the first element avoids a leading separator.
				// Components A and B give "Type 'x' can be mapped to more than one component (A,
				// B)".
				if (component != matchingComponents.get(0)) {
					message.append(", ");
				}
				message.append(component.getName());
			}
			message.append(")");

			getLogger().warn(message.toString());
		}
	}

	/**
	 * Returns the dependencies as scope, either file based or type based
	 * depending on the architecture definition.
	 */
	private Map<String, ListMap<String, TextRegionLocation>> getDependencies(boolean fileBased, ListMap<String, String> typeToFilesLookup)
			throws SolmeRioException {
		// The file-based scope also needs the type lookup to turn type targets into files; the
		// type-based scope uses the dependency index alone.
		if (fileBased) {
			return buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
		} else {
			return buildTypeBasedScope(typeDependencyIndex);
		}
	}

	/**
	 * Builds the scope with the file dependencies. Hence, each type depends on some
	 * files, and each file depends on some files.
	 */
	public static Map<String, ListMap<String, TextRegionLocation>> buildFileBasedScope(TypeDependencyIndex
					typeDependencyIndex, ListMap<String, String> typeToFilesLookup) throws StorageException {
		// Each entry pairs a file path with the dependency records of the types declared in it.
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex.getAllEntries();
		return createFileScope(typeDependencies, typeToFilesLookup);
	}

	/** Creates a scope with the type dependencies. */
	public static Map<String, ListMap<String, TextRegionLocation>> buildTypeBasedScope(TypeDependencyIndex
																							   typeDependencyIndex) throws StorageException, SolmeRioException {
		Map<String, ListMap<String, TextRegionLocation>> result = new HashMap<>();

		// Only the dependency records are used here; the file paths of the entries are ignored
		// because keys are type names.
		for (ArrayList<TypeDependencies> typeDependenciesList : typeDependencyIndex.getAllEntries()
				.extractSecondList()) {
			for (TypeDependencies typeDependencies : typeDependenciesList) {
				String type = typeDependencies.getType();
				// The override makes the ListMap use the type's existing location map instead of a
				// new map, so dependency targets and their locations come straight from the index
				// record.
				ListMap<String, TextRegionLocation> listMap = new ListMap<String, TextRegionLocation>() {
					private static final long serialVersionUID = 1L;

					@Override
					protected Map<String, List<TextRegionLocation>> createUnderlyingMap() {
						return typeDependencies.getDependencyLocations();
					}
				};

				// If the same type name appears in several entries, the later record replaces the
				// earlier one. A placeholder added earlier for that name is replaced too.
				result.put(type, listMap);

				// Placeholders are added after the type's own entry. putIfAbsent keeps that entry
				// and any earlier one under a dependency's name.
				addThirdPartyDependenciesToTypeScope(result, typeDependencies);
			}
		}

		return result;
	}

	/** Creates the scope with the file dependencies. */
	private static Map<String, ListMap<String, TextRegionLocation>> createFileScope(PairList<String,
			ArrayList<TypeDependencies>> typeDependenciesList, ListMap<String, String> typeToFilesLookup) {
		Map<String, ListMap<String, TextRegionLocation>> result = new HashMap<>();

		for (int i = 0; i < typeDependenciesList.size(); i++) {
			ArrayList<TypeDependencies> typeDependencies = typeDependenciesList.getSecond(i);
			// Placeholders for external types go in before the file's own entry is put.
			addThirdPartyDependenciesToFileScope(typeToFilesLookup, result, typeDependencies);

			String path = typeDependenciesList.getFirst(i);
			ListMap<String, TextRegionLocation> dependencyLocations =
					getFileDependenciesWithLocations(path, typeDependenciesList.getSecond(i),
							typeToFilesLookup);
			// One entry per file path. The values hold the file or type each dependency resolves
			// to, with only the locations inside that file.
			result.put(path, dependencyLocations);
		}

		return result;
	}

	/** Adds dependencies to third parties, i.e., libraries. */
	private static void addThirdPartyDependenciesToFileScope(ListMap<String, String> typeToFilesLookup, Map<String,
			ListMap<String, TextRegionLocation>> result, ArrayList<TypeDependencies> typeDependencies) {
		for (TypeDependencies typeDependency : typeDependencies) {
			for (String type : typeDependency.getDependencies()) {
				// A type missing from the lookup is declared in no indexed file, so it is treated
				// as a library and keyed by its type name.
				if (!typeToFilesLookup.containsCollection(type)) {
					// Existing keys are left untouched, so a placeholder never replaces an entry
					// already built.
					if (!result.containsKey(type)) {
						result.put(type, new ListMap<>());
					}
				}
			}
		}
	}

	/** Adds dependencies to third parties, i.e., libraries. */
	private static void addThirdPartyDependenciesToTypeScope(Map<String, ListMap<String,
					TextRegionLocation>> result, TypeDependencies typeDependencies) {
		for (String dependency : typeDependencies.getDependencies()) {
			result.putIfAbsent(dependency, new ListMap<>());
		}
	}

	/** Merge all type dependencies into file dependencies */
	private static ListMap<String, TextRegionLocation> getFileDependenciesWithLocations(String path,
			ArrayList<TypeDependencies> typeDependencies, ListMap<String, String> typeToFilesLookup) {
		// The dependencies of all types declared in the file are merged into one map keyed by
		// target file.
		ListMap<String, TextRegionLocation> dependencyLocations = new ListMap<>();
		for (TypeDependencies typeDependency : typeDependencies) {
			Map<String, List<TextRegionLocation>> typeDependencyLocations = typeDependency.getDependencyLocations();
			addAsFileDependencyLocations(path, typeToFilesLookup, dependencyLocations, typeDependencyLocations);
		}
		return dependencyLocations;
	}

	/** Add dependency to the given list, but filter out text regions that do not belong to the current path */
	private static void addAsFileDependencyLocations(String path, ListMap<String, String> typeToFilesLookup,
			ListMap<String, TextRegionLocation> fileDependencyLocations, Map<String,
			List<TextRegionLocation>> typeDependencyLocations) {
		// The strategy depends on the language derived from the path. It decides which of a type's
		// declaring files count as targets for this file.
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(ELanguage.fromPath(path));
		for (String type : typeDependencyLocations.keySet()) {
			Collection<String> files = typeDependencyMappingStrategy.filterDependencies(path, typeToFilesLookup
					.getCollectionOrEmpty(type));
			// When no declaring file remains, for example "java.util.List" which is not in the
			// lookup, the type name itself becomes the target. This matches the placeholder keys
			// added for external types.
			if (files.isEmpty()) {
				files = Collections.singletonList(type);
			}
			for (String file : files) {
				// The same location list is added for each target file, so a type declared in two
				// files records its usages under both.
				List<TextRegionLocation> locations = typeDependencyLocations.get(type);
				addLocations(path, fileDependencyLocations, file, locations);
			}
		}
	}

	/**
	 * Add locations to files, but filter out locations that do not belong to the
	 * current file, i.e., to the current path
	 */
	private static void addLocations(String path, ListMap<String, TextRegionLocation> fileDependencyLocations,
			String file, List<TextRegionLocation> locations) {
		for (TextRegionLocation location : locations) {
			// Keeps only locations inside the file being processed. A location in "b.java" is
			// dropped while building the entry for "a.java".
			if (path.equals(location.getUniformPath())) {
				fileDependencyLocations.add(file, location);
			}
		}
	}

	/**
	 * Fetches the architecture content from the content index and reads the
	 * architecture definition.
	 */
	private ArchitectureDefinition readArchitecture(String uniformPath) throws
			AssertionError, StorageException, SolmeRioException {
		// The reader reports through this processor's logger.
		ArchitectureDefinitionReader architectureDefinitionReader = new ArchitectureDefinitionReader(getLogger());
		return architectureDefinitionReader.read(uniformPath, fetchArchitectureContent(uniformPath));
	}

	/** Get content from index */
	private String fetchArchitectureContent(String uniformPath) throws AssertionError, StorageException {
		// Precondition: only paths ending in ".architecture" are accepted, so a wrongly routed key
		// fails here before the content lookup.
		CCSMAssert.isTrue(uniformPath.endsWith(".architecture"), "Expecting architecture file, but was: " +
				uniformPath);

		TokenElementInfo tokenElement = contentIndex.getValue(uniformPath);
		// Fails with the path in the message if the content index holds no entry for it.
		CCSMAssert.isNotNull(tokenElement, "Content not found for: " + uniformPath);
		return tokenElement.getText();
	}

}
