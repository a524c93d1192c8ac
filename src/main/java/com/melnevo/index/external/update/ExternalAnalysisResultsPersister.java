/*
 * Moves externally uploaded analysis results into the project's internal indexes, one commit-tree
 * node at a time. For each node, processCommitsForNodes reads the upload's commit info and its
 * per-file results. extractResults then walks the added or changed files in chunks and sorts each
 * result by type into the pending collections held in this object's fields. persistResults writes
 * those collections to the findings, coverage, dependency, metric, process and test indexes and
 * then removes data for deleted or now-empty paths, and clearAllResults empties the collections
 * before the next node. Metric schema changes and library types are written at once instead of
 * being collected, and after all nodes one repository log entry with its file entries is written
 * for the artificial branch of the current commit.
 */
package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.tests.TestExecutionMetricsManager;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testimpact.TemporaryTestwiseCoverageIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeInfo;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLibraryTypes;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestDetailsArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TestwiseCoverageArtifactUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/** Reads {@link ExternalAnalysisResultIndex} and persists them in the appropriate internal indexes. */
@ASolmeRioProcessor(description = "Reads external analysis results from an ExternalAnalysisResultIndex "
		+ "and persists them in the appropriate internal indexes.")
public class ExternalAnalysisResultsPersister extends ExternalUploadPersisterBase<ExternalAnalysisCommitInfo> {

	/**
	 * Finding type IDs that start with this prefix carry a rule ID after it, which
	 * addCodeInspectorRuleId copies into the finding's properties.
	 */
	private static final String CODE_INSPECTOR_TYPE_ID_PREFIX = "Code Inspector/";

	/** The partition prefix we use for writing findings to the {@link #findingsIndex}. */
	public static final String FINDINGS_PARTITION_PREFIX = "external:";

	/** Number of elements to extract results for at a time. */
	private static final int ELEMENT_CHUNK_SIZE = 200;

	/** The revision prefix used for repository log entries of external analysis results. */
	private static final String REVISION_PREFIX = "EA";

	/**
	 * Returned by getExternalUploadRawStore as the store holding the uploaded results.
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "raw-store", description = ""
			+ "The index containing external analysis results.")
	public IStore externalAnalysisResultRawStore;

	/**
	 * Each processed upload registers its partition here in persistResults, before any of its data
	 * is written.
	 */
	@ASolmeRioFieldParameter(parameter = "external-analysis-partitions", attribute = "rw-index")
	public ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/**
	 * Only read here: it supplies the file text and filter deletions used to filter findings, and
	 * the full key list that receives default values when a new metric is registered.
	 */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index")
	public TokenElementIndex contentIndex;

	/**
	 * Findings are written and removed under FINDINGS_PARTITION_PREFIX plus the commit's
	 * partition, not under the bare partition.
	 */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index")
	public FindingsIndex findingsIndex;

	/**
	 * Keyed by the commit's partition; a code path whose upload carries no line coverage has its
	 * entry in that partition removed.
	 */
	@ASolmeRioFieldParameter(parameter = "line-coverage", attribute = "rw-index")
	public LineCoverageIndex lineCoverageIndex;

	@ASolmeRioFieldParameter(parameter = "probe-coverage", attribute = "rw-index", description = "The index to synchronize the coverage info to.")
	public ProbeCoverageIndex probeCoverageIndex;

	/**
	 * Receives testwise coverage keyed by the path with its artifact prefix removed, together with
	 * the upload's commit and partition.
	 */
	@ASolmeRioFieldParameter(parameter = "temp-testwise-coverage", attribute = "rw-index", description = "The index to synchronize the coverage info to.")
	public TemporaryTestwiseCoverageIndex temporaryTestwiseCoverageIndex;

	@ASolmeRioFieldParameter(parameter = "test-details", attribute = "rw-index", description = "The index to synchronize the test details info to.")
	public TestDetailsIndex testDetailsIndex;

	@ASolmeRioFieldParameter(parameter = "external-dependencies", attribute = "rw-index")
	public ExternalDependencyIndex externalDependencyIndex;

	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index")
	public FindingsSchemaIndex findingsSchemaIndex;

	/**
	 * Holds one text element per process artifact path; only elements whose text is new or changed
	 * are rewritten, so unchanged ones get no history entry.
	 */
	@ASolmeRioFieldParameter(parameter = "process-artifacts", attribute = "rw-index")
	public TokenElementIndex processArtifactIndex;

	/**
	 * Keeps three partitions per process artifact path, named count, time and assessment; deletion
	 * removes all three together.
	 */
	@ASolmeRioFieldParameter(parameter = "process-metrics", attribute = "rw-index")
	public MetricsIndex processMetricsIndex;
	
	/**
	 * Receives metrics grouped by partition from storeMetrics, and default-filled partitions for
	 * newly registered metric schema entries.
	 */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index")
	public MetricsIndex metricsIndex;
	
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "rw-index")
	public MetricSchemaIndex metricSchemaIndex;

	@ASolmeRioFieldParameter(parameter = "test-executions", attribute = "rw-index", description = "The index containing the test executions.")
	public TestExecutionIndex testExecutionIndex;

	@ASolmeRioFieldParameter(parameter = "test-executions-content", attribute = "rw-index", description = "The index containing test execution token elements.")
	public TokenElementIndex testExecutionContentIndex;

	/**
	 * Filled by TestExecutionMetricsManager, which also returns the token elements then stored in
	 * testExecutionContentIndex.
	 */
	@ASolmeRioFieldParameter(parameter = "test-execution-metrics", attribute = "rw-index", description = "The index containing the test execution metrics.")
	public MetricsIndex testExecutionMetricsIndex;

	/**
	 * Written immediately for each library types result instead of being batched, and cleared for
	 * deleted library info paths.
	 */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "rw-index")
	public TypeIndex typeIndex;

	/**
	 * Set for each node's partition to that upload's timestamp; with several nodes for one
	 * partition, the last node in the list wins.
	 */
	@ASolmeRioFieldParameter(parameter = "external-results-partition-last-update", attribute = "rw-index")
	public ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/**
	 * Set only through setCommitTreeAndDelta and returned by getCommitTreeIndex.
	 */
	private CommitTreeIndex commitTreeIndex;

	/** New findings to be written to the {@link #findingsIndex}. */
	private final PairList<String, ArrayList<IndexFinding>> newFindings = new PairList<>();

	/** Uniform paths of deleted findings to be deleted from the {@link #findingsIndex}. */
	private final Set<String> deletedFindings = new HashSet<>();

	/** New line coverage info to be persisted. */
	private final PairList<String, LineCoverageInfo> newLineCoverageInfos = new PairList<>();

	/** New probe coverage info to be persisted. */
	private final PairList<String, ProbeCoverageInfo> newProbeCoverageInfos = new PairList<>();

	/** New multifilerange coverage info to be persisted. */
	private final PairList<String, MultiFileRangeCoverageInfo> newMultiFileRangeCoverageInfos = new PairList<>();

	/** New test details to be written to the {@link #testDetailsIndex}. */
	private final PairList<String, TestDetails> newTestDetailInfos = new PairList<>();

	/** New external dependency info to be persisted. */
	private final PairList<String, ExternalDependencyInfo> newDependencyInfos = new PairList<>();

	/** Uniform paths of files whose coverage info needs to be dropped. */
	private final Set<String> deletedLineCoverageInfos = new HashSet<>();

	/** Uniform paths of files whose probe coverage info needs to be dropped. */
	private final Set<String> deletedProbeCoverageInfos = new HashSet<>();

	/** Uniform paths of files whose external dependency info needs to be dropped. */
	private final Set<String> deletedDependencyInfos = new HashSet<>();

	/** New process info artifacts to be persisted. */
	private final PairList<String, TokenElementInfo> newProcessArtifacts = new PairList<>();

	/** New process invocation counts to be persisted. */
	private final PairList<String, Double> newProcessCounts = new PairList<>();

	/** New process execution times to be persisted. */
	private final PairList<String, Double> newProcessExecutionTimes = new PairList<>();

	/** New process assessments to be persisted. */
	private final PairList<String, Assessment> newProcessAssessments = new PairList<>();

	/** New test executions to be persisted. */
	private final PairList<String, TestExecution> newTestExecutions = new PairList<>();

	/** New metrics to be persisted. */
	private final Map<String, PairList<String, Serializable>> newMetrics = new HashMap<>();

	/** The currently processed upload's commit info. */
	private ExternalAnalysisCommitInfo commit;

	/** Sets the commit-tree from which the current commit node to process will be chosen. */
	@ASolmeRioParameter(name = "external-analysis-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(
			@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta commitTreeDelta) {
		this.commitTreeIndex = commitTreeIndex;
		// The delta is only checked, not stored: an empty delta fails this assertion before
		// anything is processed.
		CCSMAssert.isTrue(commitTreeDelta.size() > 0, "Expect delta to be non empty!");
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	/** {@inheritDoc} */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// Paths are collected as sets over all nodes, so the single log entry written after the
		// loop counts each path once; a file changed in two nodes adds 1, not 2.
		Set<String> addedOrEditedPaths = new HashSet<>();
		Set<String> deletedPaths = new HashSet<>();
		for (ICommitTreeNode node : commitTreeNodes) {
			// The commit field is shared state: fixFinding and fixCoverage read its timestamp
			// while this node's results are extracted, and after the loop it still holds the last
			// node's commit for the log entry.
			commit = getExternalUploadIndex(node).getCommitInfo();
			partitionLastUpdateIndex.setValue(commit.getPartition(), commit.getTimestamp());
			addedOrEditedPaths.addAll(commit.getFileDelta().getAddedOrChangedKeysAsStrings());
			deletedPaths.addAll(commit.getFileDelta().getDeletedKeysAsStrings());

			List<String> addedFiles = commit.getFileDelta().getAddedOrChangedKeysAsStrings();
			// The returned list is read by position, so its i-th entry belongs to the i-th path of
			// addedFiles; extractResults relies on that alignment.
			List<ExternalAnalysisResults> analysisValues = getExternalUploadIndex(node)
					.getAnalysisResults(commit.getPartition(), addedFiles);

			// Extraction, persisting and clearing run per node in this order, so each node's
			// results are written under its own partition and do not carry over into the next
			// node.
			extractResults(addedFiles, analysisValues);
			persistResults(commit);
			clearAllResults();
		}
		// The repository log entries are written for the artificial branch of the current commit
		CommitDescriptor artificialCommitDescriptor = ExternalUploadUtils
				.resolveNormalToArtificialBranchName(currentCommit, defaultBranchName);
		// The message and user name come from the last node processed, while the path counts cover
		// all nodes.
		writeRepositoryLogEntry(artificialCommitDescriptor, REVISION_PREFIX, commit.getMessage(),
				commit.getUsername(), 0, addedOrEditedPaths.size(), deletedPaths.size());
		writeRepositoryLogFileEntries(artificialCommitDescriptor, new ArrayList<>(addedOrEditedPaths),
				new ArrayList<>(deletedPaths));
	}

	/** Extract and store the results per element. */
	private void extractResults(List<String> addedFiles, List<ExternalAnalysisResults> analysisValues)
			throws StorageException {
		// Steps in chunks so each content lookup reads at most ELEMENT_CHUNK_SIZE elements; for
		// 450 files the ranges are [0,200), [200,400) and [400,450).
		for (int startIndex = 0; startIndex < addedFiles.size(); startIndex += ELEMENT_CHUNK_SIZE) {
			int endIndex = Math.min(addedFiles.size(), startIndex + ELEMENT_CHUNK_SIZE);
			extractResults(startIndex, endIndex, addedFiles, analysisValues);
		}
	}

	/** Extract and store the results per element. */
	private void extractResults(int startIndex, int endIndex, List<String> addedFiles,
			List<ExternalAnalysisResults> analysisValuesByFile) throws StorageException {
		// The content list is indexed relative to the chunk, so the element for entry i of
		// addedFiles is at position i - startIndex.
		List<TokenElementInfo> elements = contentIndex.getValues(addedFiles.subList(startIndex, endIndex));
		for (int i = startIndex; i < endIndex; i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisValuesByFile.get(i);
			// A path without results is only logged and skipped, so none of its existing data is
			// removed or replaced in this pass.
			if (analysisValues == null || analysisValues.isEmpty()) {
				getLogger().warn("Missing value for file " + uniformPath);
				continue;
			}

			// Schema changes are handled before the other result types of the same file and are
			// written to the schema and metrics indexes immediately.
			for (ExternalAnalysisResultMetricSchemaChange entry : analysisValues
					.getByType(ExternalAnalysisResultMetricSchemaChange.class)) {
				storeMetricSchemaChanges(entry);
			}
			// Process step results are collected per path for the process artifact and process
			// metrics indexes.
			for (ExternalAnalysisResultProcessStepInfo analysisResult : analysisValues
					.getByType(ExternalAnalysisResultProcessStepInfo.class)) {
				storeProcessAnalysisResult(uniformPath, analysisResult);
			}
			for (ExternalAnalysisResultLibraryTypes analysisResult : analysisValues
					.getByType(ExternalAnalysisResultLibraryTypes.class)) {
				storeLibraryTypesAnalysisResult(uniformPath, analysisResult);
			}
			for (ExternalAnalysisResultMetrics analysisResult : analysisValues
					.getByType(ExternalAnalysisResultMetrics.class)) {
				// Metrics of architecture artifact paths are stored here; metrics of code paths
				// are stored by storeFileAnalysisResult, and isCodePath excludes architecture
				// paths, so no path's metrics are stored by both calls.
				if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
					storeMetrics(uniformPath, analysisResult.getData());
				}
			}
			for (ExternalAnalysisResultTestExecution analysisResult : analysisValues
					.getByType(ExternalAnalysisResultTestExecution.class)) {
				storeTestExecution(uniformPath, analysisResult);
			}
			for (ExternalAnalysisResultTestDetails analysisResult : analysisValues
					.getByType(ExternalAnalysisResultTestDetails.class)) {
				storeTestDetails(uniformPath, analysisResult);
			}
			for (ExternalAnalysisResultMultiFileRangeCoverage analysisResult : analysisValues
					.getByType(ExternalAnalysisResultMultiFileRangeCoverage.class)) {
				storeTestwiseCoverage(uniformPath, analysisResult);
			}
			// Findings, coverage, dependency info and code metrics are handled only for paths that
			// are none of process artifact, architecture artifact or test execution path.
			if (isCodePath(uniformPath)) {
				TokenElementInfo element = elements.get(i - startIndex);
				// Missing content is only logged, so none of this path's findings, coverage or
				// dependency data is added or removed in this pass.
				if (element == null) {
					getLogger().warn("Missing file content for " + uniformPath);
				} else {
					storeFileAnalysisResult(uniformPath, element, analysisValues);
				}
			}
		}
	}

	/**
	 * Returns true only when the path fails all three artifact path checks; a process artifact
	 * path already yields false at the first check.
	 */
	private static boolean isCodePath(String uniformPath) {
		return !ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				&& !ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)
				&& !TestExecution.isTestExecutionPath(uniformPath);
	}

	/** Identifies test executions for later persisting them to {@link #testExecutionIndex}. */
	private void storeTestExecution(String uniformPath, ExternalAnalysisResultTestExecution analysisResult) {
		// Test executions are only collected here; persistNewOrChangedEntries writes them together
		// with the commit's partition and timestamp.
		newTestExecutions.add(uniformPath, analysisResult.getData());
	}

	/** Persists the metric schema changes. */
	private void storeMetricSchemaChanges(ExternalAnalysisResultMetricSchemaChange analysisResult)
			throws StorageException {
		// Sources and schema are read once per result, extended in the loop and written back
		// together after it.
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);

		List<String> allFiles = contentIndex.getAllKeys();

		for (MetricSchemaChangeEntry entry : analysisResult.getData()) {
			// A metric counts as present when some index-backed source already uses its ID as
			// metric partition; such entries are logged and skipped, so a repeated upload does not
			// register it twice.
			if (sources.stream().anyMatch(source -> source instanceof IndexMetricSource
					&& ((IndexMetricSource) source).getMetricPartition().equals(entry.getMetricId()))) {
				getLogger().warn("The metric " + entry.getMetricId() + " is already present in the project. Skipping.");
				continue;
			}

			IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
			// The new source joins the list the check above scans, so a later entry with the same
			// ID in this result is skipped too.
			sources.add(newMetricSource);
			schema.addEntry(entry.getMetricDirectoryEntry());

			PairList<String, Serializable> newValues = new PairList<String, Serializable>();
			// Every existing content key gets the value type's default, so the new metric has a
			// value for each file from the start; with 3 files, 3 pairs are written to the new
			// partition.
			Serializable defaultValue = (Serializable) entry.getMetricDirectoryEntry().getValueType().getDefaultValue();
			for (String file : allFiles) {
				newValues.add(file, defaultValue);
			}
			metricsIndex.setValues(newValues, newMetricSource.getMetricPartition());
		}
		// Schema and sources are written back even when every entry was skipped.
		metricSchemaIndex.setSchema(schema);
		metricSchemaIndex.setMetricSources(sources);
	}

	/** Persists the library types analysis result for one file. */
	private void storeLibraryTypesAnalysisResult(String uniformPath, ExternalAnalysisResultLibraryTypes analysisResult)
			throws StorageException {
		Set<String> libraryTypes = analysisResult.getData();
		// A null type set fails this assertion instead of producing an empty type entry.
		CCSMAssert.isNotNull(libraryTypes);

		PairList<String, TypeInfo> uniformPathToType = new PairList<>();
		// The MD5 digest of the type-name set serves as content hash of the stored type info.
		String contentHash = Digester.createMD5Digest(libraryTypes);
		uniformPathToType.add(uniformPath, TypeInfo.createFromTypeNames(libraryTypes, contentHash));
		// Written at once, one file per call, rather than being collected for persistResults.
		typeIndex.setValues(uniformPathToType);
	}

	/** Prepare process invocation data for writing to {@link #processArtifactIndex} and {@link #processMetricsIndex}. */
	private void storeProcessAnalysisResult(String uniformPath, ExternalAnalysisResultProcessStepInfo analysisResult) {
		ExternalProcessStepInfo processInfo = analysisResult.getData();
		// An empty process result is logged and skipped; none of the four pending process lists
		// gets an entry for that path.
		if (processInfo == null) {
			getLogger().warn("Missing process info for " + uniformPath);
			return;
		}

		String description = processInfo.getDescription();
		// A null description becomes empty text and line breaks are unified to newlines, so the
		// stored element has a non-null text to compare in calculateAndStoreAddedOrChangedHistory.
		if (description == null) {
			description = "";
		} else {
			description = StringUtils.replaceLineBreaks(description, "\n");
		}
		newProcessArtifacts.add(uniformPath,
				new TokenElementInfo(uniformPath, ELanguage.TEXT, description, CollectionUtils.emptyList()));

		// The count comes through getCountOrDefault and is converted to double because the pair
		// list holds Double values.
		newProcessCounts.add(uniformPath, (double) processInfo.getCountOrDefault());
		newProcessExecutionTimes.add(uniformPath, processInfo.getTime());

		Assessment assessment = processInfo.getAssessment();
		// A missing assessment is replaced by a new empty one, so every collected process path
		// also gets an assessment entry.
		if (assessment == null) {
			assessment = new Assessment();
		}
		newProcessAssessments.add(uniformPath, assessment);
	}

	/** Collects the testwise coverage for the {@link TemporaryTestwiseCoverageIndex}. */
	private void storeTestwiseCoverage(String uniformPath, ExternalAnalysisResultMultiFileRangeCoverage analysisResult) {
		// Coverage is keyed by the path with the testwise coverage artifact prefix removed, and
		// fixCoverage sets the current commit's timestamp on it.
		String uniformPathWithoutPrefix = TestwiseCoverageArtifactUtils.removeTestwiseCoverageArtifactPrefix(uniformPath);
		newMultiFileRangeCoverageInfos.add(uniformPathWithoutPrefix, fixCoverage(analysisResult.getData()));
	}

	/** Collects the test details under the path without the test details prefix for the {@link TestDetailsIndex}. */
	private void storeTestDetails(String uniformPath, ExternalAnalysisResultTestDetails analysisResult) {
		String uniformPathWithoutPrefix = TestDetailsArtifactUtils.removeTestDetailsArtifactPrefix(uniformPath);
		newTestDetailInfos.add(uniformPathWithoutPrefix, analysisResult.getData());
	}

	/**
	 * Prepare finding data for writing to {@link #findingsIndex}, {@link #deletedFindings},
	 * {@link #lineCoverageIndex}, {@link #deletedLineCoverageInfos}, {@link #probeCoverageIndex},
	 * {@link #deletedProbeCoverageInfos}, {@link #externalDependencyIndex} and {@link #metricsIndex}.
	 */
	private void storeFileAnalysisResult(String uniformPath, TokenElementInfo element,
			ExternalAnalysisResults analysisValues) {

		List<ExternalAnalysisResultFindings> findingsResults = analysisValues
				.getByType(ExternalAnalysisResultFindings.class);
		// Each findings result is filtered against the element's filter deletions and text length,
		// then all results are flattened into one list for the path.
		List<IndexFinding> filteredFindings = findingsResults.stream().map(ExternalAnalysisResultFindings::getData)
				.map(findings -> FindingsDeletionFilterUtils.filterFindings(findings, element.getFilterDeletions(),
						element.getText().length()))
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		// When nothing survives filtering, the path is marked for removal, so its earlier findings
		// in this partition are dropped instead of kept.
		if (filteredFindings.isEmpty()) {
			deletedFindings.add(uniformPath);
		} else {
			// The new ArrayList is the list fixFinding edits and the one stored in newFindings.
			newFindings.add(uniformPath, fixFinding(uniformPath, new ArrayList<>(filteredFindings)));
		}

		List<ExternalAnalysisResultLineCoverage> lineCoverageResults = analysisValues
				.getByType(ExternalAnalysisResultLineCoverage.class);
		// No line coverage result in this upload means the path's stored line coverage in the
		// partition is removed; probe coverage and dependency info below follow the same rule.
		if (lineCoverageResults.isEmpty()) {
			deletedLineCoverageInfos.add(uniformPath);
		}
		// Several results of one type add several pairs for the same path.
		for (ExternalAnalysisResultLineCoverage lineCoverageResult : lineCoverageResults) {
			newLineCoverageInfos.add(uniformPath, fixCoverage(lineCoverageResult.getData()));
		}

		List<ExternalAnalysisResultProbeCoverage> probeCoverageResults = analysisValues
				.getByType(ExternalAnalysisResultProbeCoverage.class);
		if (probeCoverageResults.isEmpty()) {
			deletedProbeCoverageInfos.add(uniformPath);
		}
		for (ExternalAnalysisResultProbeCoverage probeCoverageResult : probeCoverageResults) {
			newProbeCoverageInfos.add(uniformPath, probeCoverageResult.getData());
		}

		List<ExternalAnalysisResultDependencyInfo> dependencyInfoResults = analysisValues
				.getByType(ExternalAnalysisResultDependencyInfo.class);
		if (dependencyInfoResults.isEmpty()) {
			deletedDependencyInfos.add(uniformPath);
		}
		for (ExternalAnalysisResultDependencyInfo dependencyInfoResult : dependencyInfoResults) {
			newDependencyInfos.add(uniformPath, dependencyInfoResult.getData());
		}

		List<ExternalAnalysisResultMetrics> metricsResults = analysisValues
				.getByType(ExternalAnalysisResultMetrics.class);
		// Code metrics are grouped by partition across all files of the node before being written.
		for (ExternalAnalysisResultMetrics metricsResult : metricsResults) {
			storeMetrics(uniformPath, metricsResult.getData());
		}
	}

	/**
	 * Adjusts the locations of the given findings to the given uniform path, sets their analysis timestamp to the
	 * commit timestamp and adds the Code Inspector rule ID where applicable.
	 */
	private ArrayList<IndexFinding> fixFinding(String uniformPath, ArrayList<IndexFinding> findings) {
		for (IndexFinding finding : findings) {
			// Findings whose location names another path are moved to this path; findings already
			// on it keep their location object.
			if (!uniformPath.equals(finding.getLocation().getUniformPath())) {
				finding.setLocation(fixFindingLocation(finding.getLocation(), uniformPath));
			}
			// Every finding gets the upload's timestamp, not the time of persisting.
			finding.setAnalysisTimestamp(commit.getTimestamp());
			addCodeInspectorRuleId(finding);
		}
		return findings;
	}

	/** Sets the commit timestamp on the given line coverage info. */
	private LineCoverageInfo fixCoverage(LineCoverageInfo coverageInfo) {
		// The info is changed in place and returned, so the caller stores the same object with the
		// commit timestamp set.
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	/** Sets the commit timestamp on the given multi file range coverage info. */
	private MultiFileRangeCoverageInfo fixCoverage(MultiFileRangeCoverageInfo coverageInfo) {
		coverageInfo.setTimestamp(commit.getTimestamp());
		return coverageInfo;
	}

	/**
	 * The <em>Code Inspector</em> based external uploads format codes the rule ID into the finding type id (e.g.
	 * {@code Code Inspector/Bernoulli}). We read it from the type ID and store it as a property, unless that property
	 * is already present. The type ID itself is left unchanged.
	 */
	private static void addCodeInspectorRuleId(IndexFinding finding) {
		// Findings of other tools are left unchanged.
		if (!finding.getTypeId().startsWith(CODE_INSPECTOR_TYPE_ID_PREFIX)) {
			return;
		}

		// An existing Rule ID property takes precedence over the one derived from the type ID.
		if (finding.getProperties().containsKey("Rule ID")) {
			// already present
			return;
		}

		// For type ID Code Inspector/R7 the stored property value is R7.
		String ruleId = StringUtils.stripPrefix(finding.getTypeId(), CODE_INSPECTOR_TYPE_ID_PREFIX);
		finding.setProperty("Rule ID", ruleId);
	}

	/** Fixes the given finding location by adjusting its uniform path. */
	private static ElementLocation fixFindingLocation(ElementLocation location, String adjustedUniformPath) {
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			return new TextRegionLocation(location.getLocation(), adjustedUniformPath,
					textRegionLocation.getRawStartOffset(), textRegionLocation.getRawEndOffset(),
					textRegionLocation.getRawStartLine(), textRegionLocation.getRawEndLine());
		}
		// Qualified name locations keep their qualified name and location string.
		if (location instanceof QualifiedNameLocation) {
			return new QualifiedNameLocation(((QualifiedNameLocation) location).getQualifiedName(),
					location.getLocation(), adjustedUniformPath);
		}
		// Any other location becomes a plain element location with its location string and the new
		// path.
		return new ElementLocation(location.getLocation(), adjustedUniformPath);
	}

	/** Collects metrics for the {@link #metricsIndex}, grouped by partition. */
	private void storeMetrics(String uniformPath, PairList<String, Serializable> metricsByPartition) {
		// Each pair is a metric partition and a value; the value is added to that partition's list
		// under the file path, creating the list on first use. Pairs (loc, 120) and (clones, 3)
		// for a.java add a.java to two partition lists.
		for (int i = 0; i < metricsByPartition.size(); i++) {
			String partition = metricsByPartition.getFirst(i);
			PairList<String, Serializable> partitionEntries = newMetrics.get(partition);
			if (partitionEntries == null) {
				partitionEntries = new PairList<>();
				newMetrics.put(partition, partitionEntries);
			}
			partitionEntries.add(uniformPath, metricsByPartition.getSecond(i));
		}
	}

	/**
	 * Registers the commit's partition, persists new or changed entries to the indexes and deletes data for deleted
	 * elements from the indexes.
	 */
	private void persistResults(ExternalAnalysisCommitInfo commit) throws SolmeRioException {
		// The partition is registered before any data of this upload is written.
		externalAnalysisPartitionIndex.addPartition(commit.getPartition());

		// Findings of each upload partition live in their own findings partition, so partition p
		// becomes external:p.
		String findingsPartition = FINDINGS_PARTITION_PREFIX + commit.getPartition();

		// Writes of new data run before removals.
		persistNewOrChangedEntries(commit, findingsPartition);
		deleteRemovedEntries(commit, findingsPartition);
	}

	/** Stores all data about new or changed files. */
	private void persistNewOrChangedEntries(ExternalAnalysisCommitInfo commit, String findingsPartition)
			throws SolmeRioException {
		// History entries are written for all added or changed paths before any result index is
		// updated.
		generateAndStoreElementHistoryEntries(commit);
		if (!newFindings.isEmpty()) {
			// Findings are written against the findings schema as read at this moment.
			findingsIndex.setFindings(findingsPartition, newFindings, findingsSchemaIndex.getFindingsSchema());
		}
		if (!newLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.setCoverageInfos(commit.getPartition(), newLineCoverageInfos);
		}
		if (!newProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.setCoverageInfos(commit.getPartition(), newProbeCoverageInfos);
		}
		if (!newMultiFileRangeCoverageInfos.isEmpty()) {
			temporaryTestwiseCoverageIndex.setCoverageInfos(commit.getCommit(), commit.getPartition(),
					newMultiFileRangeCoverageInfos);
		}
		if (!newTestDetailInfos.isEmpty()) {
			testDetailsIndex.setTestDetails(commit.getPartition(), commit.getCommit(), "", newTestDetailInfos);
		}
		// One write per metric partition gathered by storeMetrics.
		for (String partition : newMetrics.keySet()) {
			metricsIndex.setValues(newMetrics.get(partition), partition);
		}
		if (!newProcessArtifacts.isEmpty()) {
			// Only process artifacts whose text is new or changed are rewritten and get a history
			// entry.
			calculateAndStoreAddedOrChangedHistory(commit, newProcessArtifacts, processArtifactIndex);
		}
		if (!newProcessCounts.isEmpty()) {
			// Counts, times and assessments go to partitions count, time and assessment;
			// deleteRemovedProcessInfos removes the same three.
			processMetricsIndex.setValues(newProcessCounts, "count");
		}
		if (!newProcessExecutionTimes.isEmpty()) {
			processMetricsIndex.setValues(newProcessExecutionTimes, "time");
		}
		if (!newProcessAssessments.isEmpty()) {
			processMetricsIndex.setValues(newProcessAssessments, "assessment");
		}
		if (!newTestExecutions.isEmpty()) {
			// Each execution is wrapped with the upload's partition and timestamp before storing.
			testExecutionIndex
					.setValues(newTestExecutions
							.mapSecond(testExecution -> new TestExecutionWithPartition(testExecution,
									commit.getPartition(), commit.getTimestamp())));

			// Test execution metrics are computed for currentCommit from the collected executions
			// and yield the token elements stored next.
			PairList<String, TokenElementInfo> testExecutionTokenElementInfos =
					new TestExecutionMetricsManager(testExecutionMetricsIndex)
							.calculateAndStoreTestExecutionMetrics(currentCommit, newTestExecutions);

			calculateAndStoreAddedOrChangedHistory(commit, testExecutionTokenElementInfos,
					testExecutionContentIndex);
		}
		if (!newDependencyInfos.isEmpty()) {
			externalDependencyIndex.setDependencyInfos(commit.getPartition(), newDependencyInfos);
		}
	}

	/** Generate and store the {@link ElementHistoryEntry}s for all modified files. */
	private void generateAndStoreElementHistoryEntries(ExternalAnalysisCommitInfo commit) throws SolmeRioException {
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		// Every added or changed path gets an EDIT entry, including paths never stored before,
		// unlike calculateAndStoreAddedOrChangedHistory, which tells ADD from EDIT.
		for (String string : commit.getFileDelta().getAddedOrChangedKeysAsStrings()) {
			historyEntries.add(string,
					new ElementHistoryEntry(ERepositoryChangeType.EDIT,
							resolveArtificialToNormalBranchName(commit.getCommit())));
		}
		elementHistoryIndex.setValues(historyEntries);
	}

	/**
	 * Resolves the resulting normal branch name for an artificial branch name.
	 *
	 * @param artificialCommit
	 *            The artificial commit whose branch name will be normalized.
	 */
	private CommitDescriptor resolveArtificialToNormalBranchName(CommitDescriptor artificialCommit)
			throws StorageException {
		// The default branch name is read from commitDescriptorIndex on each call.
		return ExternalUploadUtils.resolveArtificialToNormalBranchName(artificialCommit,
				commitDescriptorIndex.getDefaultBranchName());
	}

	/**
	 * Persists the given elements to the {@link #elementHistoryIndex} and the given {@link TokenElementIndex} using the
	 * {@link CommitDescriptor} found in the given {@link ExternalAnalysisCommitInfo}.
	 */
	private void calculateAndStoreAddedOrChangedHistory(ExternalAnalysisCommitInfo commit,
			PairList<String, TokenElementInfo> elements,
			TokenElementIndex elementIndex)
			throws StorageException, SolmeRioException {
		// Existing entries are read in the order of the given paths, so position i of both lists
		// refers to the same path.
		List<TokenElementInfo> existingEntries = elementIndex
				.getValues(elements.extractFirstList());
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		PairList<String, TokenElementInfo> changedOrNewElements = new PairList<>();
		for (int i = 0; i < elements.size(); i++) {
			TokenElementInfo existingEntry = existingEntries.get(i);
			String uniformPath = elements.getFirst(i);
			// Existing element with equal text: nothing written. Existing with different text:
			// EDIT entry and rewrite. No existing element: ADD entry and write. Texts a to a, a to
			// b and none to c yield one EDIT and one ADD.
			if (existingEntry != null) {
				if (!existingEntry.getText().equals(elements.getSecond(i).getText())) {
					changedOrNewElements.add(uniformPath, elements.getSecond(i));
					historyEntries.add(uniformPath,
							new ElementHistoryEntry(ERepositoryChangeType.EDIT,
									resolveArtificialToNormalBranchName(commit.getCommit())));
				}
			} else {
				historyEntries.add(uniformPath,
						new ElementHistoryEntry(ERepositoryChangeType.ADD,
								resolveArtificialToNormalBranchName(commit.getCommit())));
				changedOrNewElements.add(uniformPath, elements.getSecond(i));
			}
		}
		elementHistoryIndex.setValues(historyEntries);
		elementIndex.setValues(changedOrNewElements);
	}

	/** Deletes data for removed files from the indexes. */
	private void deleteRemovedEntries(ExternalAnalysisCommitInfo commit, String findingsPartition)
			throws SolmeRioException {
		List<String> deletedProcessInfos = new ArrayList<>();
		List<String> deletedLibraries = new ArrayList<>();
		// Process artifacts and library infos are removed from their own indexes. Every other
		// deleted path loses its findings, line and probe coverage and dependency info in this partition.
		for (String deleted : commit.getFileDelta().getDeletedKeysAsStrings()) {
			if (ExternalProcessStepInfo.isProcessArtifactPath(deleted)) {
				deletedProcessInfos.add(deleted);
			} else if (TypeIndex.isLibraryInfoPath(deleted)) {
				deletedLibraries.add(deleted);
			} else {
				// Code paths go into the same sets that storeFileAnalysisResult fills for paths
				// without results, so the removals below cover both cases.
				deletedFindings.add(deleted);
				deletedLineCoverageInfos.add(deleted);
				deletedProbeCoverageInfos.add(deleted);
				deletedDependencyInfos.add(deleted);
			}
		}

		// The set is copied into a list for the removal call.
		if (!deletedFindings.isEmpty()) {
			findingsIndex.removeFindings(findingsPartition, new ArrayList<>(deletedFindings));
		}
		if (!deletedDependencyInfos.isEmpty()) {
			externalDependencyIndex.removeDependencyInfos(commit.getPartition(), deletedDependencyInfos);
		}
		if (!deletedProcessInfos.isEmpty()) {
			deleteRemovedProcessInfos(commit, deletedProcessInfos);
		}
		if (!deletedLibraries.isEmpty()) {
			// Library info paths lose only their type info; no history entry is written for them.
			typeIndex.removeFiles(deletedLibraries);
		}

		// Coverage removal runs last, after all other deletions.
		removeDeletedCoverageInfos(commit);
	}

	/** Deletes stored coverage infos for deleted paths from the indexes. */
	private void removeDeletedCoverageInfos(ExternalAnalysisCommitInfo commit) throws StorageException {
		// An empty set skips the index call for that coverage kind.
		if (!deletedLineCoverageInfos.isEmpty()) {
			lineCoverageIndex.removeCoverageInfos(commit.getPartition(), new ArrayList<>(deletedLineCoverageInfos));
		}
		if (!deletedProbeCoverageInfos.isEmpty()) {
			probeCoverageIndex.removeCoverageInfos(commit.getPartition(), new ArrayList<>(deletedProbeCoverageInfos));
		}
	}

	/** Deletes data for removed process invocations from the indexes. */
	private void deleteRemovedProcessInfos(ExternalAnalysisCommitInfo commit, List<String> deletedProcessInfos)
			throws SolmeRioException {
		// Removes the artifact text and all three metric partitions before recording the DELETE
		// history entry of each path.
		processArtifactIndex.removeValues(deletedProcessInfos);
		processMetricsIndex.removeEntries(deletedProcessInfos,
				new String[] { "count", "time", "assessment" });
		for (String uniformPath : deletedProcessInfos) {
			// One history entry per path is written with a separate call.
			elementHistoryIndex.setValue(uniformPath,
					new ElementHistoryEntry(ERepositoryChangeType.DELETE,
							resolveArtificialToNormalBranchName(commit.getCommit())));
		}
	}

	/** Clears all data accumulated while processing an upload. */
	private void clearAllResults() {
		// Every pending collection is emptied so the next node starts without this node's results;
		// the commit field is left as is.
		newFindings.clear();
		deletedFindings.clear();
		newLineCoverageInfos.clear();
		newProbeCoverageInfos.clear();
		newMultiFileRangeCoverageInfos.clear();
		newTestDetailInfos.clear();
		newDependencyInfos.clear();
		deletedLineCoverageInfos.clear();
		deletedProbeCoverageInfos.clear();
		deletedDependencyInfos.clear();
		newProcessArtifacts.clear();
		newProcessCounts.clear();
		newProcessExecutionTimes.clear();
		newProcessAssessments.clear();
		newTestExecutions.clear();
		newMetrics.clear();
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getExternalUploadRawStore() {
		return externalAnalysisResultRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisResultIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		// Each upload node's results are read through an ExternalAnalysisResultIndex over the
		// given store.
		return new ExternalAnalysisResultIndex(store);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisResultIndex getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// Narrows the returned index to ExternalAnalysisResultIndex so getCommitInfo and
		// getAnalysisResults can be called on it here.
		return (ExternalAnalysisResultIndex) super.getExternalUploadIndex(node);
	}

}
