package com.melnevo.service.testgap;

import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.testgap.TestInfoIndex;
import com.melnevo.index.testgap.abap.AbapBwTestGapInfoAggregator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for TGA services. */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.EXECUTION_ONLY_PARAMETER_NAME, description = "Whether to only return execution data and ignore any code changes."),
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.PARTITIONS_PARAMETER_NAME, description = "The list of index partitions from which to consider coverage data; "
				+ "gets ignored if all partitions should be used and the corresponding parameter is set to true."
				+ " Non-existing partitions given in the query are silently ignored"),
		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.ALL_PARTITIONS_PARAMETER_NAME, description = "Whether all available partions should be used to calculate the TGA data."),
		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.CROSS_ANNOTATION_PROJECT_PARAMETER_NAME, description = "The name of a project whose execution information should also be considered when calculating the Test Gap state of a method. May be given multiple times."),
		@ASolmeRioServiceParameterDoc(name = TestGapServiceBase.ISSUE_ID_PARAMETER_NAME, description = "The issue ID for which TGA data should be collected.") }) 
public abstract class TestGapServiceBase extends AnalysisAwareQueryBasedCachingService {

	/** The cache entry expiration time in seconds. */
	private static final int MAX_CACHE_TIME_SECONDS = 5;

	/** Name of the parameter that declares whether to only return execution information. */
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "executionOnly";

	/** Name of the parameter that declares a project that should be added as cross-annotations. */
	public static final String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "project";

	/** Name of the parameter that declares the partitions to consider. */
	public static final String PARTITIONS_PARAMETER_NAME = "partitions";

	/** Name of the parameter that declares whether all partitions should be considered. */
	public static final String ALL_PARTITIONS_PARAMETER_NAME = "allPartitions";

	/** The Service doc for the {@link #getTarget(HttpQuery)} value. */
	public static final String PATH_SERVICE_DOC = "The query target must be a uniform path or empty. Only the methods"
			+ " under that path will be considered.";

	/** Name of the parameter that declares the issue ID for which TGA data should be collected. */
	public static final String ISSUE_ID_PARAMETER_NAME = "issueId";

	/** An optional issue ID that indicates if the TGA should only be calculated for methods changed in this issue. */
	protected String issueId;

	/** Collection that facilitates to only calculate the TGA for methods changed in a particular issue */
	protected MethodIssueMappingCollection methodIssueCollection;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		try {
			String issueId = query.getStringParameter(ISSUE_ID_PARAMETER_NAME);
			// Issue filtering is set up only when a non-empty issue ID is given. A missing or
			// empty parameter leaves the query path-based.
			this.issueId = null;
			methodIssueCollection = null;
			if (!StringUtils.isEmpty(issueId)) {
				// The end commit is resolved first, so a commit on another branch is rejected
				// before any issue index is opened.
				CommitDescriptor endCommit = getEndCommit(query);
				// The container and method-issue indexes are read as of the end commit's timestamp
				// on its branch.
				HistoryAccessOption accessOption = HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
						endCommit.getTimestamp());
				// The field is assigned here because createTestGapInfosHandlingIssueId and
				// getNodeState switch on it during processTestGapQuery.
				this.issueId = issueId;
				ContainerIndex containerIndex = openIndexInProject("dir", ContainerIndex.class,
						accessOption);
				MethodIssueIndex methodIssueIndex = openIndexInProject("tga-method-issue", MethodIssueIndex.class,
						accessOption);
				methodIssueCollection = new MethodIssueMappingCollection(getPathPrefix(query),
						Collections.singletonList(issueId), containerIndex, methodIssueIndex, getLogger());
			}
			return processTestGapQuery(query);
		} catch (UnauthorizedException e) {
			// A missing permission does not propagate as an error. It comes back as a normal
			// serialized message that names the reason.
			return serializeObjectToHttp("You do not have the necessary permissions to view this widget: "
					+ e.getMessage(), query);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor getBaselineCommit(HttpQuery query) throws StorageException, ServiceException {
		CommitDescriptor commit = TimeIntervalBasedServiceUtils.getBaselineCommit(query, this::openCommitDescriptorIndex);
		checkBranchName(commit);
		return commit;
	}

	/** Throws a {@link BadRequestException} when the passed commit is not on the project's default branch. */
	private void checkBranchName(CommitDescriptor commit) throws StorageException, BadRequestException {
		// TGA only reads the default branch, so both the baseline and the end commit go through
		// this check. A commit on any other branch ends the query with a bad request.
		if (!commit.getBranchName().equals(getDefaultBranchName())) {
			throw new BadRequestException(
					"TGA currently only supports the default branch. You specified branch " + commit.getBranchName());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor getEndCommit(HttpQuery query) throws StorageException, ServiceException {
		CommitDescriptor commit = TimeIntervalBasedServiceUtils.getEndCommit(query, this::openCommitDescriptorIndex);
		checkBranchName(commit);
		return commit;
	}

	/** Processes the given query for the running test gap service. */
	protected abstract HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException;

	/** Returns the path prefix for the query */
	protected static String getPathPrefix(HttpQuery query) {
		return query.getTarget();
	}

	/** Returns the list of partitions to consider for the query (taking into account query parameters). */
	protected List<String> getPartitions(HttpQuery query) throws StorageException {
		// The known partitions are always taken from the head of the default branch, whatever
		// commits the query names.
		List<String> allPartitions = getAllPartitions(getDefaultBranchName());

		// allPartitions takes precedence, and any explicit partitions parameter is then ignored.
		if (query.getBooleanParameter(ALL_PARTITIONS_PARAMETER_NAME)) {
			return allPartitions;
		}

		String[] partitions = query.getParameters().get(PARTITIONS_PARAMETER_NAME);
		// An absent or empty partitions parameter means no coverage data is used, not all of it.
		if (partitions == null || partitions.length == 0) {
			// if the partition is not given then consider no coverage information.
			return Collections.emptyList();
		}

		List<String> providedPartitions = Arrays.asList(partitions);
		// Requested partitions that do not exist are dropped silently, and duplicates collapse.
		// For example, requesting [a, x, a] with known partitions [a, b] gives [a].
		return new ArrayList<>(CollectionUtils.intersectionSet(providedPartitions, allPartitions));
	}

	/**
	 * Returns whether only execution information should be considered for determining the corresponding
	 * {@link ETestGapState}s.
	 */
	protected static boolean isExecutionOnlyQuery(HttpQuery query) {
		return query.getBooleanParameter(EXECUTION_ONLY_PARAMETER_NAME);
	}

	/**
	 * Returns the {@link ExecutedMethodIndex}es to which annotations to all declared projects should be added as cross
	 * annotations.
	 */
	protected List<ExecutedMethodIndex> getCrossAnnotationIndexes(HttpQuery query)
			throws StorageException, ServiceException {
		String[] projects = query.getParameters().get(CROSS_ANNOTATION_PROJECT_PARAMETER_NAME);
		// With no cross-annotation project given, no foreign execution data is added.
		if (projects == null || projects.length == 0) {
			return CollectionUtils.emptyList();
		}

		// Each project value is an Ant-style pattern, so one value can match several projects.
		List<Pattern> projectPatterns = CollectionUtils.map(Arrays.asList(projects),
				projectAntString -> AntPatternUtils.convertPattern(projectAntString, true));

		ProjectIndex projectIndex = openIndexGlobal("projects", ProjectIndex.class, null);
		List<ExecutedMethodIndex> indexes = new ArrayList<>();

		Set<String> projectNames = projectIndex.resolvePatterns(projectPatterns);
		for (String projectName : projectNames) {
			// The alias is resolved before the permission check, so the check and the storage
			// lookup use the resolved project name.
			projectName = projectIndex.resolveAlias(projectName);
			// Read permission is checked for every matched project before its storage is opened.
			getPermissions().checkReadInProject(projectName);
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils
					.openProjectStorageSystem(getServiceInfo().getRootStorageSystemProvider(), projectName);
			indexes.add(projectStorageSystem.openIndex("executed-methods",
					ExecutedMethodIndex.class, null));
		}
		return indexes;
	}

	/** Returns a list of all partitions which were used / defined for methods of the analyzed project. */
	protected List<String> getAllPartitions(String branchName) throws StorageException {
		TestInfoIndex index = openIndexInProject(
				MethodLastTestedIndex.INDEX_NAME,
				TestInfoIndex.class, HistoryAccessOption.readHead(branchName));
		// Sorting makes the partition list order stable between calls.
		return CollectionUtils.sort(index.getPartitions());
	}

	/**
	 * Returns a list of {@link TestGapInfo}s relevant for the given query, i.e. either exactly for the given
	 * uniformPath (if the recursive flag is set to false) or for all methods under the uniformPath (if it is set to
	 * true).
	 */
	private List<TestGapInfo> createRelevantTestGapInfos(List<String> partitions, String uniformPath,
			HistoryAccessOption accessOption, boolean recursive) throws StorageException {
		// first filter for accessed methods
		List<AssociatedMethodInfo> methodInfos = getRelevantMethodInfos(uniformPath, accessOption, recursive);

		// then filter for relevant test info
		List<AssociatedMethodTimestamp> testInfos = getRelevantTestInfos(partitions, uniformPath, accessOption,
				recursive);

		// Method infos and test infos are matched in createTestGapInfos by path plus region.
		return createTestGapInfos(methodInfos, testInfos);
	}

	/**
	 * Returns the list of relevant {@link TestGapInfo}s for the given parameters. For uniform paths pointing to
	 * architecture items this maps architecture paths to their included source files.
	 */
	protected List<TestGapInfo> createRelevantTestGapInfos(List<String> partitions, String uniformPath,
			HistoryAccessOption accessOption) throws StorageException {
		List<TestGapInfo> testGapInfos;
		// The uniform path could point to an architecture item; this requires special treatment.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			testGapInfos = new ArrayList<>();
			MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
					MetricsToArchitectureMetricsMappingIndex.class, accessOption);
			Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex, uniformPath, getLogger());
			// The map's keys are source paths, and its values are the architecture paths they
			// belong to.
			for (String sourcePath : sourceToArchitecturePathMap.keySet()) {
				// each source path is looked up exactly, not recursively
				testGapInfos.addAll(createRelevantTestGapInfos(partitions, sourcePath, accessOption, false));
			}
			// Aggregation runs before the paths are mapped back, because the mapping looks up each
			// info's own uniform path.
			testGapInfos = AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(testGapInfos);
			// Each info is tagged with the architecture path through its source file. An info
			// whose path is not a key in the map gets null.
			testGapInfos.forEach(testGapInfo -> testGapInfo.setUniformPathToFile(sourceToArchitecturePathMap.get(testGapInfo.getUniformPath())));
		} else {
			// A plain path is a prefix here, so every method below it is included.
			testGapInfos = createRelevantTestGapInfos(partitions, uniformPath, accessOption, true);
			testGapInfos = AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(testGapInfos);
		}
		return testGapInfos;
	}

	/**
	 * Returns a list of method infos for accessed methods which are relevant to the given parameters
	 */
	private List<AssociatedMethodInfo> getRelevantMethodInfos(String uniformPath, HistoryAccessOption accessOption,
			boolean recursive) throws StorageException {
		MethodInfoIndex methodInfoIndex = openIndexInProject("tga-method-info",
				MethodInfoIndex.class, accessOption);
		if (recursive) {
			return methodInfoIndex.getMethodInfosForPathPrefix(uniformPath);
		} else {
			// A non-recursive lookup matches this single path exactly.
			return methodInfoIndex.getAssociatedMethodInfosForExactPaths(Arrays.asList(uniformPath));
		}
	}

	/**
	 * Returns a list of test Infos which are relevant to the given parameters
	 */
	private List<AssociatedMethodTimestamp> getRelevantTestInfos(List<String> partitions, String uniformPath,
			HistoryAccessOption accessOption, boolean recursive) throws StorageException {
		TestInfoIndex testInfoIndex = openIndexInProject(MethodLastTestedIndex.INDEX_NAME,
				TestInfoIndex.class, accessOption);
		if (recursive) {
			return testInfoIndex.getTestInfosForPartitionsAndPathPrefix(partitions, uniformPath);
		} else {
			return testInfoIndex.getTestInfosForPartitionsAndExactPath(partitions, uniformPath);
		}
	}

	/**
	 * Takes a list of method infos and a list of test infos and associates each methodInfo with the corresponding
	 * testInfos to create a list of TestGapInfos. Methods without test infos get an empty list of test infos.
	 */
	protected List<TestGapInfo> createTestGapInfos(List<AssociatedMethodInfo> allMethodsInfos,
			List<AssociatedMethodTimestamp> testInfos) {
		// group test info by method location to create TestGapInfos efficiently
		ListMap<String, AssociatedMethodTimestamp> testInfoByMethodLocation = new ListMap<>();
		for (AssociatedMethodTimestamp testInfo : testInfos) {
			// The key joins the path and the region, so a test info is attached to a method only
			// if both are equal.
			testInfoByMethodLocation.add(
					MethodInfoIndex.makeKeyFromPathAndRegion(testInfo.getUniformPath(), testInfo.getAssociatedRegion()),
					testInfo);
		}

		List<TestGapInfo> result = new ArrayList<>();

		// create TestGapInfos by associating test and method infos
		for (AssociatedMethodInfo methodInfo : allMethodsInfos) {
			// This is null when a method has no test info. emptyIfNull turns that into an empty
			// list, so every method still yields one TestGapInfo.
			List<AssociatedMethodTimestamp> correspondingTestInfos = testInfoByMethodLocation
					.getCollection(MethodInfoIndex
							.makeKeyFromPathAndRegion(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion()));
			// The result has one entry per method info, in the same order. Test infos whose
			// location matches no method are dropped.
			TestGapInfo testGapInfo = new TestGapInfo(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion(),
					CollectionUtils.emptyIfNull(correspondingTestInfos), methodInfo);
			result.add(testGapInfo);
		}

		return result;
	}

	/**
	 * Calculates a ratio from the state counts: for execution only, the share of executed methods; otherwise the share
	 * of untested changes and additions among all changed methods.
	 */
	protected static double calculateRatio(boolean executionOnly, CounterSet<ETestGapState> stateCounter) {
		double ratioDividend, ratioDivisor;
		// For example, with 3 executed out of 4 counted methods, the ratio is 3 / 4 = 0.75.
		if (executionOnly) {
			ratioDividend = stateCounter.getValue(ETestGapState.EXECUTED);
			ratioDivisor = stateCounter.getTotal();
		} else {
			// Only untested changes and additions count as gaps. With 2 untested changes, 1
			// untested addition and 1 tested churn, the ratio is 3 / (3 + 1) = 0.75.
			ratioDividend = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE)
					+ stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
			ratioDivisor = ratioDividend + stateCounter.getValue(ETestGapState.TESTED_CHURN);
		}
		// With no relevant methods, the ratio is 0.0 rather than NaN from 0 / 0.
		if (ratioDivisor == 0.0) {
			return 0.0;
		}
		return ratioDividend / ratioDivisor;
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// Results are cached for only five seconds, so new coverage and analysis data shows up
		// quickly.
		return MAX_CACHE_TIME_SECONDS;
	}

	/**
	 * Creates a list of test gap infos for the given method IDs in a particular issue.
	 */
	protected List<TestGapInfo> createTestGapInfosForMethods(List<String> partitions, HistoryAccessOption accessOption,
			List<String> methodIdsForIssue) throws StorageException {
		// Each method ID is split back into its uniform path and region, so the exact-region index
		// lookups can be used.
		PairList<String, OffsetBasedRegion> methodPathsAndRegions = methodIdsForIssue.stream()
				.map(methodId -> MethodInfoIndex.getUniformPathAndRegion(methodId)).collect(PairList.toPairList());
		List<TestGapInfo> testGapInfos = createTestGapInfos(partitions, methodPathsAndRegions, accessOption);
		// Issue-based results are aggregated the same way as path-based ones.
		return AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(testGapInfos);
	}

	/** Creates {@link TestGapInfo}s for a list of paths and regions (e.g. for the methods identified by their method ID). */
	private List<TestGapInfo> createTestGapInfos(List<String> partitions,
			PairList<String, OffsetBasedRegion> methodPathsAndRegions, HistoryAccessOption accessOption)
			throws StorageException {
		MethodInfoIndex methodInfoIndex = openIndexInProject("tga-method-info",
				MethodInfoIndex.class, accessOption);
		List<AssociatedMethodInfo> issueSpecificMethodInfos = methodInfoIndex
				.getMethodInfosForExactPathsAndRegions(methodPathsAndRegions);

		TestInfoIndex testInfoIndex = openIndexInProject(MethodLastTestedIndex.INDEX_NAME, TestInfoIndex.class,
				accessOption);

		List<AssociatedMethodTimestamp> issueSpecificTestInfos = testInfoIndex
				.getTestInfosForPartitionsAndPathsAndRegions(partitions, methodPathsAndRegions);

		return createTestGapInfos(issueSpecificMethodInfos, issueSpecificTestInfos);
	}

	/**
	 * Returns the list of {@link TestGapInfo}s depending on whether an issue ID was specified for this TGA query. If
	 * an issue ID is specified, then only the methods changed in the issue are considered when generating the test gap
	 * infos. Otherwise, all method infos under the specified path are considered.
	 */
	protected List<TestGapInfo> createTestGapInfosHandlingIssueId(List<String> partitions, String pathPrefix, long baseline, HistoryAccessOption accessOption) throws StorageException {
		// Methods changed in the issue are collected relative to the baseline. The path prefix is
		// already applied inside methodIssueCollection.
		if (issueId != null) {
			List<String> methodIdsForIssue = methodIssueCollection.getMethodsChangedInIssue(issueId, baseline);
			return createTestGapInfosForMethods(partitions, accessOption, methodIdsForIssue);
		} else {
			return createRelevantTestGapInfos(partitions, pathPrefix, accessOption);
		}
	}

	/**
	 * Computes the {@link ETestGapState} for the given entry at the given start timestamp / baseline by either
	 * considering method covered in an issue (if any) or just the method recorded at the baseline commit.
	 */
	protected ETestGapState getNodeState(TestGapInfo entry, long startTimestamp, boolean executionOnly, List<ExecutedMethodIndex> crossAnnotationIndexes) throws StorageException {
		// In issue mode the state also depends on the issue's last commit up to the start
		// timestamp.
		if (issueId != null) {
			return entry.getNodeState(startTimestamp, executionOnly, crossAnnotationIndexes,
					methodIssueCollection.getLastCommitToIssue(entry, issueId, startTimestamp), getProjectStorageSystem());
		} else {
			return entry.getNodeState(startTimestamp, executionOnly, crossAnnotationIndexes);
		}
	}
}
