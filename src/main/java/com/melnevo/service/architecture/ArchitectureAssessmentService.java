/*
 * Serves the per-project architecture assessment endpoint in two modes. With the list parameter it
 * returns overview entries for every analyzed architecture and every pending upload, each tagged
 * as added, modified, deleted or unchanged, with violation and orphan counts. Without it, it
 * returns the stored assessment for the target path. That assessment is enriched in place from the
 * architecture definition parsed from the file content (scope patterns, constraints, code
 * mappings, component comments, tolerated dependencies) and from the ids of matching violation
 * findings. Each index read by process or by the assessment lookup uses the history option from
 * the query. The public static helpers take the assessment and definition as arguments and mutate
 * the assessment they are given.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.IPolicy;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * <p>
 * This service is used to get the current architecture assessment.
 * </p>
 * 
 */
@ASolmeRioService(id = "arch-assessment", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the architecture assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArchitectureAssessmentInfo", description = "Returns the architecture assessment with the identifier provided after the slash. Use the list parameter to show available assessments. Returns an empty assessment if an unknown identifier is given.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ArchitectureAssessmentService.LIST_PARAMETER, description = "If set to true, all architectures in analyzed and in pending commits are returned including tags on the state of their analyis (added, modified, deleted). Result is JSON encoded"),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class ArchitectureAssessmentService extends SolmeRioServiceBase {

	/** Return a list of all architecture identifiers available */
	protected static final String LIST_PARAMETER = "list";

	/**
	 * An empty assessment, used when there has none been set up or none exists for
	 * the current resource.
	 * 
	 * The empty assessment is only created once to prevent multiple instances to be
	 * spread around the code. It is create to have the properties of an assessment
	 * that is equal to NULL but does not lead to NullPointerExceptions.
	 */
	public static final ArchitectureAssessmentInfo EMPTY_ASSESSMENT = new ArchitectureAssessmentInfo(
			new ArchitectureAssessmentInfo.ArchitectureComponentInfo("", new Point(0, 0), new Dimension(0, 0),
					new HashMap<>(),
					EStereotype.NONE,
					new ArrayList<>()),
			new ArrayList<>(), true, EFindingCreationType.VIOLATIONS_ORPHANS, Collections.emptySet());

	/** Type id of architecture violation findings. */
	private static final String ARCHITECTURE_VIOLATION_FINDING_TYPEID = "Architecture Conformance/Architecture violation";

	/** Returns the requested assessment or the list of available architectures. */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The read permission check runs before any index is opened, so a caller without access
		// sees no data.
		getPermissions().checkReadCurrentProject();
		// If the project has no assessment index yet, an empty result is returned in the shape the
		// caller asked for.
		if (!projectIndexExists("architecture-assessment")) {
			return createEmptyAssessment(query);
		}

		// This option, derived from the query, selects the branch and point in time for the
		// assessment, type and token indexes opened below.
		HistoryAccessOption historyOption = determineHistoryOption(query);

		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);
		if (query.getBooleanParameter(LIST_PARAMETER)) {
			return serializeObjectToHttp(getArchitectureInfos(architectureAssessmentIndex, historyOption), query);
		}

		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyOption);

		// The target is cleaned and any trailing slash is removed so it matches the keys of the
		// assessment index, for example "arch/main.architecture/" becomes
		// "arch/main.architecture".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		ArchitectureAssessmentInfo info = getAssessmentInfo(query, uniformPath, architectureAssessmentIndex, typeIndex,
				getLogger());
		return serializeObjectToHttp(info, query);
	}

	// In list mode an empty array is returned; otherwise the shared EMPTY_ASSESSMENT constant is
	// returned.
	private HttpResult createEmptyAssessment(HttpQuery query) {
		if (query.getBooleanParameter(LIST_PARAMETER)) {
			return serializeObjectToHttp(new ArchitectureAssessmentInfo[0], query);
		}
		return serializeObjectToHttp(EMPTY_ASSESSMENT, query);
	}

	private List<ArchitectureOverviewInfo> getArchitectureInfos(
			ArchitectureAssessmentIndex architectureAssessmentIndex,
			HistoryAccessOption historyOption) throws StorageException {
		// The keys are copied into a HashSet because the change classification below uses set
		// intersection and removal on them.
		return computeArchitectureInfos(architectureAssessmentIndex,
				new HashSet<>(architectureAssessmentIndex.getAllKeys()), historyOption);
	}

	private Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> getUploadsInProgress(
			HistoryAccessOption historyOption)
			throws StorageException {
		// This index is opened without the query's history option; only the branch name from that
		// option is used to filter its entries.
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		PairList<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> analysisStateEntries = analysisStateIndex
				.getAllEntriesForBranch(historyOption.getBranchName());

		Map<String, CommitDescriptor> newestKeys = new HashMap<>();

		Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> returnMap = new HashMap<>();

		// Only the newest upload state per architecture path is kept. Example: entries for path p
		// at timestamps 100 (ADD) and 200 (DELETE) yield DELETE in either order. With equal
		// timestamps the entry seen first wins, because the comparison uses >=.
		for (Pair<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> entry : analysisStateEntries) {
			// Each stored key combines an architecture path with a commit; it is split here so
			// entries can be grouped by path and compared by commit timestamp.
			Pair<String, CommitDescriptor> key = ArchitectureUploadAnalysisStateIndex.splitKey(entry.getFirst());

			if (newestKeys.containsKey(key.getFirst())
					&& newestKeys.get(key.getFirst()).getTimestamp() >= key.getSecond().getTimestamp()) {
				continue;
			}
			newestKeys.put(key.getFirst(), key.getSecond());
			returnMap.put(key.getFirst(), entry.getSecond());

		}
		return returnMap;
	}

	private List<ArchitectureOverviewInfo> computeArchitectureInfos(
			ArchitectureAssessmentIndex architectureAssessmentIndex, Set<String> existingArchitectures,
			HistoryAccessOption historyOption)
			throws StorageException {
		Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploadsInProgress = getUploadsInProgress(
				historyOption);
		Map<String, ArchitectureOverviewInfo.EArchitecturePendingChangeType> pendingChangeTypes = getPendingArchitectureChangeTypes(
				existingArchitectures, uploadsInProgress);

		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();
		// The union also lists architectures that exist only as pending uploads; for those the
		// assessment lookup returns null, and their counts stay zero.
		for (String uniformPath : CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet())) {
			// A path whose only upload type is neither ADD nor DELETE and that has no stored
			// assessment gets no entry, so changeType is null here.
			ArchitectureOverviewInfo.EArchitecturePendingChangeType changeType = pendingChangeTypes.get(uniformPath);
			ArchitectureAssessmentInfo assessment = architectureAssessmentIndex.getValue(uniformPath);

			architectureInfos.add(createArchitectureInfo(uniformPath, changeType, assessment, historyOption));
		}
		return architectureInfos;
	}

	private ArchitectureOverviewInfo createArchitectureInfo(String uniformPath,
			ArchitectureOverviewInfo.EArchitecturePendingChangeType changeType,
			ArchitectureAssessmentInfo assessment,
			HistoryAccessOption historyOption)
			throws StorageException {

		int violations = 0;
		int orphans = 0;

		if (assessment != null) {
			orphans = assessment.orphanCount();
			violations = assessment.violationCount();
		}

		// A path with a value in this index counts as an architecture stored in the repository.
		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class, historyOption);
		boolean repositoryArchitecture = basicTokenElementIndex.getValue(uniformPath) != null;

		// A pending delete always reports the architecture as not in the repository, whatever the
		// token index says.
		ArchitectureOverviewInfo architectureInfo = new ArchitectureOverviewInfo(uniformPath, changeType,
				(changeType != ArchitectureOverviewInfo.EArchitecturePendingChangeType.DELETE)
						&& repositoryArchitecture,
				violations,
				orphans);
		return architectureInfo;
	}

	// Classifies each path from the analyzed set and the newest upload types. Example: existing
	// {a, b, c} and uploads {b: ADD, c: DELETE, d: ADD} give a NONE, b MODIFY, c DELETE, d ADD. An
	// existing path whose upload is neither ADD nor DELETE ends up as NONE.
	private static Map<String, ArchitectureOverviewInfo.EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(
			Set<String> existingArchitectures,
			Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploads) {
		Map<String, ArchitectureOverviewInfo.EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();

		Set<String> addedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				(entry) -> entry.getValue() == ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD,
				Map.Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				(entry) -> entry.getValue() == ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE,
				Map.Entry::getKey));

		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, ArchitectureOverviewInfo.EArchitecturePendingChangeType.DELETE);
		}

		// An ADD upload for a path that already has an assessment is a modification, not a new
		// architecture.
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		// After this removal addedPaths holds only paths that have no analyzed architecture yet.
		addedPaths.removeAll(modifiedPaths);
		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, ArchitectureOverviewInfo.EArchitecturePendingChangeType.ADD);
		}

		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, ArchitectureOverviewInfo.EArchitecturePendingChangeType.MODIFY);
		}

		// Unchanged architectures are the existing ones touched by no ADD or DELETE upload.
		Set<String> unchangedArchitectures = new HashSet<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);
		for (String unchangedArchitecture : unchangedArchitectures) {
			pendingChangeTypes.put(unchangedArchitecture, ArchitectureOverviewInfo.EArchitecturePendingChangeType.NONE);
		}

		return pendingChangeTypes;
	}

	/** Returns the assessment info for the requested root.. */
	private ArchitectureAssessmentInfo getAssessmentInfo(HttpQuery query, String uniformPath,
			ArchitectureAssessmentIndex architectureAssessmentIndex, TypeIndex typeIndex, ILogger logger)
			throws StorageException, BadRequestException, InternalServiceException {
		// An unknown path returns the shared empty constant directly, so the enrichment below
		// never mutates that constant.
		ArchitectureAssessmentInfo architectureAssessment = architectureAssessmentIndex.getValue(uniformPath);
		if (architectureAssessment == null) {
			return EMPTY_ASSESSMENT;
		}

		// The definition is parsed from the file content at the query's history point, because
		// values such as scope patterns are not saved in the assessment.
		ArchitectureDefinition architecture = getArchitectureDefinition(uniformPath, query);
		if (architecture != null) {
			// Both enrichment steps mutate the assessment object returned by the index before it
			// is serialized.
			addInformationToAssessment(architectureAssessment, architecture,
					ITypeToFileLookup.create(architecture, typeIndex.getTypeFileLookupMap()));

			addFindingInformationToAssessment(architectureAssessment, getProjectStorageSystem(),
					determineHistoryOption(query), architecture, logger);
		}

		return architectureAssessment;
	}

	/**
	 * Returns the {@link ArchitectureDefinition}, parsed from the current content
	 * of the architecture description file.
	 */
	public ArchitectureDefinition getArchitectureDefinition(String uniformPath, HttpQuery query)
			throws StorageException, BadRequestException, InternalServiceException {
		// File content is read from the token element index named "content", using the same
		// history point as the assessment.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				determineHistoryOption(query));
		TokenElementIndexDeltaScope.IndexTokenElement architectureTokenElement = new TokenElementIndexDeltaScope.IndexTokenElement(
				contentIndex.getValue(uniformPath));

		try {
			ArchitectureDefinitionParser parser = new ArchitectureDefinitionParser(architectureTokenElement,
					getLogger());
			ArchitectureDefinition architecture = parser.parse();
			return architecture;
		} catch (SolmeRioException e) {
			// Parser errors are reported to the caller as an internal service error, not as a bad
			// request.
			throw new InternalServiceException(e);
		}
	}

	/**
	 * This method completes the local architecture assessment with information from
	 * the architecture definition. This ensures that the architecture definition is
	 * correctly reflected even if an older architecture assessment is shown
	 * (information like non-deducible scope information like pattern is not saved
	 * in the assessment).
	 * 
	 * Additionally, this adds comments and code mappings to the all components.
	 * 
	 * The typeToFileLookup is used for finding which file contains which type.
	 */
	public static void addInformationToAssessment(ArchitectureAssessmentInfo info,
			ArchitectureDefinition architecture, ITypeToFileLookup typeToFileLookup) {

		// add information of constraints and scope to the assessment
		info.setIncludeScopePattern(architecture.getScopeIncludePattern());
		info.setExcludeScopePattern(architecture.getScopeExcludePattern());
		// Constraints are added to whatever the info already holds rather than replacing it.
		addConstraintsToArchitecture(info, architecture);
		// Only the root's subcomponents are passed in; the root itself gets no code mappings or
		// comment, and nested components are reached by recursion.
		for (ArchitectureAssessmentInfo.ArchitectureComponentInfo componentInfo : info.getRoot().getSubComponents()) {
			addInformationToComponent(architecture, componentInfo);
		}

		// Each policy in the assessment gets the tolerated dependencies of the definition policies
		// with the same source and target names.
		for (ArchitectureAssessmentInfo.DependencyPolicyInfo policyInfo : info.getPolicies()) {
			addInformationToPolicy(architecture, policyInfo, typeToFileLookup);
		}
	}

	/**
	 * This method completes the local architecture assessment with information from
	 * the architecture finding.
	 */
	public static void addFindingInformationToAssessment(ArchitectureAssessmentInfo info,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption,
			ArchitectureDefinition architecture, ILogger logger) throws StorageException {
		// Violation finding ids are grouped by their (source, target) pair so each dependency can
		// look up its finding directly.
		ListMap<Pair<String, String>, String> findingIdsByDependency = getViolationFindingsForArchitecture(
				projectStorageSystem, historyAccessOption, architecture, logger);

		for (ArchitectureAssessmentInfo.DependencyPolicyInfo policyInfo : info.getPolicies()) {
			for (ArchitectureAssessmentInfo.TypeDependencyInfo dependency : policyInfo.getDependencies()) {

				// The lookup key uses the (from, to) order, matching the (source, target) order in
				// which the map was built.
				List<String> ids = findingIdsByDependency
						.getCollection(new Pair<>(dependency.getFrom(), dependency.getTo()));
				if (ids != null) {
					// When several findings match one dependency, an error is logged and only the
					// first id is attached.
					if (ids.size() != 1) {
						logger.error("Found " + ids.size() + " findings for violation of dependency " + dependency
								+ ". Expected exactly one.");
					}
					policyInfo.addFindingIdToDependency(dependency, ids.get(0));
				}
			}
		}
	}

	public static ListMap<Pair<String, String>, String> getViolationFindingsForArchitecture(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption,
			ArchitectureDefinition architecture, ILogger logger) throws StorageException {

		// Findings are loaded for all paths under the given history option and flattened into one
		// list before filtering.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(projectStorageSystem,
						historyAccessOption, "", logger);

		// Collect all findings
		List<TrackedFinding> findings = new ArrayList<>();
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}

		String architectureUniformPath = architecture.getName();

		// Only architecture violation findings whose index partition equals the architecture name
		// are kept, so findings of other architecture files are excluded.
		findings = CollectionUtils.filter(findings,
				finding -> finding.getTypeId().equals(
						ArchitectureAssessmentService.ARCHITECTURE_VIOLATION_FINDING_TYPEID)
						&& finding.getFindingIndexPartition().equals(architectureUniformPath));

		ListMap<Pair<String, String>, String> architectureFindingsMap = new ListMap<>();
		for (TrackedFinding finding : findings) {
			// The dependency endpoints come from finding properties; findings lacking either one
			// are skipped, and the values are turned into strings with String.valueOf.
			Object target = finding.getProperties().get("architecture-dependency-violation-target");
			Object source = finding.getProperties().get("architecture-dependency-violation-source");
			if (target != null && source != null) {
				architectureFindingsMap
						.add(new Pair<>(String.valueOf(source), String.valueOf(target)), finding.getId());
			}
		}

		return architectureFindingsMap;
	}

	public static void addConstraintsToArchitecture(ArchitectureAssessmentInfo info,
			ArchitectureDefinition architecture) {
		// Each constraint is copied as its source and target pattern pair.
		for (Constraint constraint : architecture.getConstraints()) {
			info.addConstraint(new ArchitectureAssessmentInfo.ArchitectureConstraintInfo(constraint.getSourcePattern(),
					constraint.getTargetPattern()));
		}
	}

	/**
	 * This adds information to the policies in the assessment, namely the tolerated
	 * dependencies. The tolerated dependencies for the dependencies are saved with
	 * the {@link ArchitectureAssessmentInfo.DependencyPolicyInfo}.
	 */
	private static void addInformationToPolicy(ArchitectureDefinition architecture,
			ArchitectureAssessmentInfo.DependencyPolicyInfo policyInfo, ITypeToFileLookup typeToFileLookup) {

		// Every definition policy whose source and target component names both match contributes
		// all of its tolerated dependencies, converted with the type-to-file lookup.
		for (IPolicy policy : architecture.getAllPolicies()) {
			if (policy.getTarget().getName().equals(policyInfo.getTo())
					&& policy.getSource().getName().equals(policyInfo.getFrom())) {
				for (TypeDependency typeDependency : policy.getToleratedDependencies()) {
					policyInfo.addToleratedDependency(
							ArchitectureAssessmentInfoUtils.createTypeDependencyInfo(typeDependency,
									typeToFileLookup));
				}
			}
		}
	}

	/** Adds additional information to components that is not present in assessment. */
	private static void addInformationToComponent(ArchitectureDefinition architecture,
			ArchitectureAssessmentInfo.ArchitectureComponentInfo componentInfo) {
		// The definition component is found by the name stored in the assessment, so the two sides
		// are linked only by component name.
		ComponentNode component = architecture.getComponentByName(componentInfo.getName());

		componentInfo.setCodeMappings(convertCodeMappings(component.getCodeMappings()));
		componentInfo.setComment(component.getDescription());

		// Recursion walks the assessment's component tree depth first, enriching each nested
		// component in the same way.
		for (ArchitectureAssessmentInfo.ArchitectureComponentInfo subInfo : componentInfo.getSubComponents()) {
			addInformationToComponent(architecture, subInfo);
		}
	}

	/** Converts code mappings to string arrays holding the mapping type and regex. */
	public static List<String[]> convertCodeMappings(List<ICodeMapping> codeMappings) {
		List<String[]> stringCodeMappings = new ArrayList<>();
		for (ICodeMapping mapping : codeMappings) {
			// Each mapping becomes a two-element array, for example a mapping whose type prints as
			// T and whose regex is "src/.*" gives ["T", "src/.*"].
			String[] mappingString = { mapping.getType().toString(), mapping.getRegex() };
			stringCodeMappings.add(mappingString);
		}

		return stringCodeMappings;
	}
}
