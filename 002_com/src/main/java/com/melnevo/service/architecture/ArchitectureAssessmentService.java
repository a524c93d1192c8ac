/*
 * Serves architecture assessments for a project. A plain request returns the assessment for the
 * requested architecture path, and a request with the list parameter returns every known
 * architecture path tagged with its pending change type. For a single assessment, the stored
 * assessment is looked up by the cleaned target path and enriched from the parsed architecture
 * file: scope patterns, constraints, code mappings and comments of the components, and tolerated
 * dependencies of matching policies. For the list, committed architectures are combined with the
 * newest upload state per path, and each path is classed as added, modified, deleted or unchanged.
 * The list branch fills the uploadedArchitectures field before the change infos are built, and
 * those builders read it.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.service.architecture.ArchitectureChangeInfo.EArchitecturePendingChangeType;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope.IndexTokenElement;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureConstraintInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.TypeDependencyInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service used to get an architecture assessment result.
 */
@ASolmeRioService(id = "arch-assessment", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the architecture assessment.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArchitectureAssessmentInfo", description = "Returns the architecture assessment with the identifier provided after the slash. Use the list parameter to show available assessments. Returns an empty assessment if an unknown identifier is given.")
@ASolmeRioServiceParameterDocs({
		// The documented parameter name comes from LIST_PARAMETER, the same constant process
		// reads, so the documentation and the lookup use one name.
		@ASolmeRioServiceParameterDoc(name = ArchitectureAssessmentService.LIST_PARAMETER, description = "If set to true, all architectures in analyzed and in pending commits are returned " +
				"including tags on the state of their analyis (added, modified, deleted). Result is JSON encoded"),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")})
public class ArchitectureAssessmentService extends SolmeRioServiceBase {

	/** The parameter to return a list of all uploaded architectures. */
	protected static final String LIST_PARAMETER = "list";

	/**
	 * All architectures which were uploaded externally. This is a current list
	 * of architectures and does not include their change states.
	 */
	private Set<String> uploadedArchitectures = Collections.emptySet();

	/** This is a empty architecture assessment info. */
	public static final ArchitectureAssessmentInfo EMPTY_ASSESSMENT = new ArchitectureAssessmentInfo(
			new ArchitectureComponentInfo("", new Point(0, 0), new Dimension(0, 0), new HashMap<>(),
					EStereotype.NONE, (new ArrayList<>())),
			new ArrayList<>(),
			true,
			EFindingCreationType.VIOLATIONS_ORPHANS);

	/** Process the request. */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission is checked before any index is opened, so the empty results below are
		// also guarded by it.
		getPermissions().checkRead();

		// Without an assessment index the request is answered with an empty result in the shape
		// the caller asked for, rather than with an error.
		if (!projectIndexExists("architecture-assessment")) {
			return createEmptyAssessment(query);
		}

		// The history option derived from the query is reused when opening the indexes below, so
		// list and single results are read at the same point in history.
		HistoryAccessOption historyOption = determineHistoryOption(query);

		if (query.getBooleanParameter(LIST_PARAMETER)) {
			ExternalArchitectureUploadIndex externalArchitectureIndex = openExternalArchitectureUploadIndex(
					historyOption);
			// This assignment must come before getArchitectureEntriesWithChangeInfo, because
			// generateChangeInfos reads the field through isExternalUploadArchitecture. The set is
			// copied from the upload index, which is opened on the artificial branch.
			uploadedArchitectures = new HashSet<>(externalArchitectureIndex.getAllArchitecturePaths());

			return serializeObjectToHttp(getArchitectureEntriesWithChangeInfo(historyOption), query);
		}

		ArchitectureAssessmentIndex index = openIndexInProject("architecture-assessment",
				ArchitectureAssessmentIndex.class, historyOption);
		TypeIndex typeIndex = openIndexInProject("types", TypeIndex.class, historyOption);

		// After cleaning, one trailing slash is removed. For example, "arch/layers.architecture/"
		// and "arch/layers.architecture" then look up the same key.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		ArchitectureAssessmentInfo assessment = getAssessmentInfo(query, uniformPath, index, typeIndex, getLogger());

		return serializeObjectToHttp(assessment, query);
	}

	/** Returns the empty assessment. */
	private HttpResult createEmptyAssessment(HttpQuery query) {
		// For a list request the empty answer is an empty array, not the empty assessment object,
		// so list callers always receive an array.
		if (query.getBooleanParameter(LIST_PARAMETER)) {
			return serializeObjectToHttp(new ArchitectureAssessmentInfo[]{}, query);
		}
		return serializeObjectToHttp(EMPTY_ASSESSMENT, query);
	}

	/** Opens the ExternalArchitectureUploadIndex. */
	private ExternalArchitectureUploadIndex openExternalArchitectureUploadIndex(HistoryAccessOption historyOption)
			throws StorageException {
		// External uploads are read from an artificial branch, so the requested branch and
		// timestamp are first mapped onto that branch before the upload index is opened.
		HistoryAccessOption accessOption = resolveNormalToArticificalHistoryAccessOption(historyOption);

		return openIndexInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class,
				accessOption);
	}

	/**
	 * Converts the given {@link HistoryAccessOption} to an {@link HistoryAccessOption} of an
	 * artifical branch name.
	 */
	private HistoryAccessOption resolveNormalToArticificalHistoryAccessOption(HistoryAccessOption historyOption)
			throws StorageException {
		// The branch name and timestamp are packed into a commit descriptor, which is resolved
		// together with the default branch name; only the resolved branch name is used afterwards.
		CommitDescriptor accessCommit = new CommitDescriptor(historyOption.getBranchName(),
				historyOption.getTimestamp());
		String branchName = ExternalUploadServiceBase.resolveNormalToArtificialBranchName(accessCommit,
				getDefaultBranchName()).getBranchName();
		// The original option is cloned with the resolved branch name.
		return historyOption.cloneToBranchedAccessOption(branchName);
	}

	/** Returns true for the uniform Path of architectures that were uploaded. */
	private boolean isExternalUploadArchitecture(String uniformPath) {
		// Reads the set that process fills for list requests. Until then the set is empty, so
		// every path counts as not uploaded.
		return uploadedArchitectures.contains(uniformPath);
	}

	/** Returns all architecture's paths including their changeType information. */
	private List<ArchitectureChangeInfo> getArchitectureEntriesWithChangeInfo(HistoryAccessOption historyOption)
			throws StorageException {
		// Unlike the upload index, the upload-state and assessment indexes are read with the
		// request's history option unchanged.
		Map<String, EArchitectureUploadType> uploadsInProgress = getUploadsInProgress(historyOption);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openIndexInProject(
				"architecture-assessment", ArchitectureAssessmentIndex.class, historyOption);

		// The keys of the assessment index are the architecture paths that already have an
		// analyzed assessment.
		Set<String> committedArchitectures = new HashSet<>(architectureAssessmentIndex.getAllKeys());

		return computeArchitectureChangeInfos(committedArchitectures, uploadsInProgress);
	}

	/**
	 * Returns a Map, where the keys are Uniform Paths of Architecture-Files which
	 * currently have uploads in progress. The values are of type
	 * {@link EArchitectureUploadType} and indicate if an upload is planned to Add or
	 * Delete the respective architecture.
	 */
	private Map<String, EArchitectureUploadType> getUploadsInProgress(HistoryAccessOption historyOption)
			throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openIndexInProject(
				"architecture-upload-state", ArchitectureUploadAnalysisStateIndex.class,
				historyOption);

		Map<String, EArchitectureUploadType> returnMap = new HashMap<>();

		PairList<String, EArchitectureUploadType> analysisStateEntries = analysisStateIndex.getAllEntries();
		Map<String, Long> newestKeys = new HashMap<>();

		// Each state key combines an architecture path and a number, which splitKey separates.
		// Only the largest number per path is kept. For example, keys for a.architecture with 3
		// and with 7 leave 7 for that path.
		for (Pair<String, EArchitectureUploadType> entry : analysisStateEntries) {
			Pair<String, Long> key = ArchitectureUploadAnalysisStateIndex.splitKey(entry.getFirst());

			// Search for the newest key for each architecture-path
			if (!newestKeys.containsKey(key.getFirst()) || newestKeys.get(key.getFirst()) < key.getSecond()) {
				newestKeys.put(key.getFirst(), key.getSecond());
			}
		}

		for (Entry<String, Long> key : newestKeys.entrySet()) {
			// Each value is looked up again by path and newest number. A path whose newest entry
			// gives null is left out, so it counts as having no upload in progress.
			EArchitectureUploadType indexValue = analysisStateIndex.getValue(key.getKey(), key.getValue());
			if (indexValue != null) {
				returnMap.put(key.getKey(), indexValue);
			}
		}

		return returnMap;
	}

	/**
	 * Computes all paths of the existing Architecture-Files and their
	 * ChangeTypeInfo.
	 */
	private List<ArchitectureChangeInfo> computeArchitectureChangeInfos(Set<String> existingArchitectures,
																		Map<String, EArchitectureUploadType> uploads) {
		// Pending uploads are split by the type of their newest state into paths to add and paths
		// to delete; a path can only land in one of the two here.
		Set<String> addedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.ADD, Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.DELETE, Entry::getKey));

		// A path cannot be both deleted and added.
		addedPaths.removeAll(deletedPaths);

		// An added path that already has a committed assessment counts as modified. For example,
		// with committed {a, b} and ADD uploads for b and c, modified becomes {b} and added
		// becomes {c}.
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		addedPaths.removeAll(modifiedPaths);

		// Unchanged paths are the committed paths that appear in none of the three sets, so each
		// path is reported once. A deleted path is listed as deleted even if it has no committed
		// assessment.
		List<String> unchangedArchitectures = new ArrayList<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);

		return generateChangeInfos(addedPaths, deletedPaths, modifiedPaths, unchangedArchitectures);
	}

	/**
	 * Takes all the available Architecture-Paths and generates a List of
	 * {@link ArchitectureChangeInfo} elements.
	 */
	private List<ArchitectureChangeInfo> generateChangeInfos(Set<String> addedPaths, Set<String> deletedPaths,
															 Set<String> modifiedPaths, List<String> unchangedArchitectures) {
		// The result lists added paths first, then modified, then deleted, then unchanged; within
		// a group the order is that of the set or list. The boolean passed is true for paths not
		// found among the external uploads, and deleted entries always get false.
		List<ArchitectureChangeInfo> changeInfos = new ArrayList<>();

		for (String path : addedPaths) {
			changeInfos.add(new ArchitectureChangeInfo(path, EArchitecturePendingChangeType.ADD,
					!isExternalUploadArchitecture(path)));
		}

		for (String path : modifiedPaths) {
			changeInfos.add(new ArchitectureChangeInfo(path, EArchitecturePendingChangeType.MODIFY,
					!isExternalUploadArchitecture(path)));
		}

		for (String path : deletedPaths) {
			changeInfos.add(new ArchitectureChangeInfo(path, EArchitecturePendingChangeType.DELETE, false));
		}

		for (String path : unchangedArchitectures) {
			changeInfos.add(new ArchitectureChangeInfo(path, EArchitecturePendingChangeType.NONE,
					!isExternalUploadArchitecture(path)));
		}

		return changeInfos;
	}

	/**
	 * Reads the Types of the Architecture and the Architecture file to merge them
	 * to an Architecture Assessment. If the Architecture has no assessment yet,
	 * the empty assessment is returned.
	 */
	private ArchitectureAssessmentInfo getAssessmentInfo(HttpQuery query, String uniformPath,
														 ArchitectureAssessmentIndex architectureAssessmentIndex, TypeIndex typeIndex,
														 ILogger logger) throws StorageException, BadRequestException, InternalServiceException {
		// An unknown path returns the shared EMPTY_ASSESSMENT instance unchanged. Otherwise the
		// returned object is enriched in place by addInformationToAssessment.
		ArchitectureAssessmentInfo architectureAssessment = architectureAssessmentIndex.getValue(uniformPath);
		if (architectureAssessment == null) {
			return EMPTY_ASSESSMENT;
		}

		ArchitectureDefinition architecture = getArchitectureDefinition(uniformPath, query,
				typeIndex.getTypeFileLookupMap());
		if (architecture != null) {
			addInformationToAssessment(architectureAssessment, architecture, logger);
		}

		return architectureAssessment;
	}

	/**
	 * Returns an architecture definition by reading the specified architecture path
	 * and attaching the {@code typeFileLookupMap} to it.
	 */
	public ArchitectureDefinition getArchitectureDefinition(String uniformPath, HttpQuery query,
															Map<String, String> typeFileLookupMap)
			throws StorageException, BadRequestException, InternalServiceException {
		// The architecture file's content is read from the content index at the history point
		// derived from the query. The content stored under the path is wrapped as a token element
		// and then parsed.
		TokenElementIndex contentIndex = openIndexInProject("content", TokenElementIndex.class,
				determineHistoryOption(query));
		IndexTokenElement architectureTokenElement = new IndexTokenElement(contentIndex.getValue(uniformPath));
		try {
			ArchitectureDefinitionParser parser = new ArchitectureDefinitionParser(architectureTokenElement);
			ArchitectureDefinition architecture = parser.parse();
			architecture.setTypeFileLookupMap(typeFileLookupMap);
			return architecture;
		} catch (SolmeRioException e) {
			// Parser errors are reported as an internal service error that wraps the original
			// exception.
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Adds information from the {@link ArchitectureDefinition} to the
	 * {@link ArchitectureAssessmentInfo}.
	 */
	public static void addInformationToAssessment(ArchitectureAssessmentInfo info,
												  ArchitectureDefinition architecture, ILogger logger) {
		// Scope patterns and constraints are copied first; then components and policies are
		// enriched from the same parsed definition.
		info.setIncludeScopePattern(architecture.getScopeIncludePattern());
		info.setExcludeScopePattern(architecture.getScopeExcludePattern());
		addConstraintsToArchitecture(info, architecture);

		// Only the root's subcomponents are visited here. addInformationToComponent recurses into
		// deeper levels, so the root itself gets no code mappings or comment.
		for (ArchitectureComponentInfo componentInfo : info.getRoot().getSubComponents()) {
			addInformationToComponent(architecture, componentInfo);
		}

		for (DependencyPolicyInfo policyInfo : info.getPolicies()) {
			addInformationToPolicy(architecture, policyInfo, logger);
		}
	}

	/**
	 * Adds the architecture constraints from the architecture to the assessment
	 * information.
	 */
	public static void addConstraintsToArchitecture(ArchitectureAssessmentInfo info,
													ArchitectureDefinition architecture) {
		// Each constraint is appended as a new source and target pattern pair, in the order the
		// definition returns them.
		for (Constraint constraint : architecture.getConstraints()) {
			info.addConstraint(new ArchitectureConstraintInfo(constraint.getSourcePattern(),
					constraint.getTargetPattern()));
		}
	}

	/**
	 * Adds the information about all {@link TypeDependency}s in the architecture to
	 * the {@link DependencyPolicyInfo}s.
	 */
	private static void addInformationToPolicy(ArchitectureDefinition architecture,
											   DependencyPolicyInfo policyInfo, ILogger logger) {
		// Find the policy and add the tolerated dependencies
		for (IPolicy policy : architecture.getAllPolicies()) {
			// A policy matches when its target name equals the info's "to" and its source name
			// equals the info's "from". Every matching policy adds all its tolerated dependencies,
			// each with its source and target and the uniform paths resolved for them.
			if (policy.getTarget().getName().equals(policyInfo.getTo())
					&& policy.getSource().getName().equals(policyInfo.getFrom())) {
				for (TypeDependency typeDependency : policy.getToleratedDependencies()) {
					policyInfo.addToleratedDependency(new TypeDependencyInfo(typeDependency.getSource(),
							typeDependency.getTarget(),
							architecture.getUniformPathForKey(typeDependency.getSource(), logger),
							architecture.getUniformPathForKey(typeDependency.getTarget(), logger)));
				}
			}
		}
	}

	/**
	 * Add information from the {@link ComponentNode} in the architecture to the
	 * {@link ArchitectureComponentInfo} in the
	 * {@link ArchitectureAssessmentInfo}. Add the code mappings and the comments.
	 * Add this information also to all subcomponents.
	 */
	private static void addInformationToComponent(ArchitectureDefinition architecture,
												  ArchitectureComponentInfo componentInfo) {
		// The component name must resolve to a ComponentNode in the parsed definition for this
		// cast and the following calls to succeed.
		ComponentNode component = (ComponentNode) architecture.getComponentByName(componentInfo.getName());
		componentInfo.setCodeMappings(convertCodeMappings(component.getCodeMappings()));
		componentInfo.setComment(component.getDescription());

		// Recursion goes depth-first through the assessment's component tree, not through the
		// definition's, so only components present in the assessment are enriched.
		for (ArchitectureComponentInfo subInfo : componentInfo.getSubComponents()) {
			addInformationToComponent(architecture, subInfo);
		}
	}

	/**
	 * Transform a list of {@link ICodeMapping}s into a list of String[2] where
	 * String[0] consists of the string representation of the mapping type and
	 * String[1] is the Regexp for this {@link ICodeMapping}.
	 */
	public static List<String[]> convertCodeMappings(List<ICodeMapping> codeMappings) {
		// Each mapping becomes a two-element array of its type's toString and its regex, and the
		// input order is kept.
		List<String[]> stringCodeMappings = new ArrayList<>();
		for (ICodeMapping mapping : codeMappings) {
			String[] mappingString = {mapping.getType().toString(),
					mapping.getRegex()};
			stringCodeMappings.add(mappingString);
		}
		return stringCodeMappings;
	}
}
