package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResult;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.findings.IndexFindingUtils;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.report.AnalysisReportPersister;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.parser.TestReportParserBase;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.SolmeRioLogger;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetailsArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TestwiseCoverageArtifactUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Trigger that integrates imported analysis results into the appropriate
 * indices.
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/** Offset in milliseconds */
	private static final int UPLOAD_TO_OTHER_UPLOAD_OFFSET = 1;

	/**
	 * This is the maximum number of session paths that are read, looked up and written in one
	 * importForPaths call.
	 */
	private static final int BATCH_SIZE = 200;

	/** The index containing the import data. */
	private ExternalAnalysisImportSessionIndex sessionIndex;

	/** The index with the file contents. */
	private TokenElementIndex contentIndex;

	/** The index containing all files. */
	private BinaryElementIndex binaryElementIndex;

	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** The index with the metrics directory. */
	private MetricDirectoryIndex metricsDirectoryIndex;

	/**
	 * Used to retrieve the best-matching normal-form path for non-normal-form path
	 * imports.
	 */
	private PathLookupIndex pathLookupIndex;

	/** Used to retrieve type information during report parsing. */
	private TypeIndex typeIndex;

	/** Persists the issues of issue CSV reports to the issue indexes. */
	private final AnalysisReportPersister issuePersister = new AnalysisReportPersister();

	/** Set of uniform paths before any updating. */
	private final Set<String> knownUniformPaths = new HashSet<>();

	/**
	 * Case insensitive set of uniform paths before any updating. Useful to correct
	 * uniform paths by their case.
	 */
	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	/**
	 * The index where we store the results. For getting file content we use
	 * {@link #contentIndex}.
	 */
	private ExternalAnalysisResultIndex resultIndex;

	/**
	 * A record of which keys are deleted/changed in {@link #resultIndex}.
	 */
	private RecordingStore resultRecorder;

	/** The paths that were written. */
	private final Set<String> writtenPaths = new HashSet<>();

	/** True when the upload contained test data. */
	private boolean hadTestData = false;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageSystemProvider,
				jobDescriptor.getProjectName());
		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);

		ExternalAnalysisSessionInfo session = getSession();
		CommitDescriptor plainWriteCommit = createUploadCommit(session, projectStorageSystem);
		getLogger().info("Using write commit: " + plainWriteCommit);

		IStorageSystem rawProjectStorageSystem = rootStorageSystemProvider
				.openStorageSystem(jobDescriptor.getProjectName());
		ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
				rawProjectStorageSystem);

		CommitDescriptor artificialWriteCommit = ExternalUploadUtils.resolveNormalToArtificialBranchName(
				plainWriteCommit, getDefaultBranchName());
		ExternalAnalysisResultsIndexModifier.AdditionInfo additionInfo = modifier
				.prepareForAddition(artificialWriteCommit);

		// The readable indexes use the plain write commit. The result index uses the artificial
		// commit returned by prepareForAddition.
		createIndexes(modifier.getModificationStorageSystem(), plainWriteCommit,
				additionInfo.getArtificialWriteCommit());
		// The class-level lock allows only one session to be integrated at a time within this JVM.
		// The session is deleted in the finally block, so a session whose processing throws (for
		// example on a report parse failure) is removed and not processed again.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			try {
				processSession(session, additionInfo.getArtificialWriteCommit());
			} finally {
				sessionIndex.deleteSession(session.getSessionId());
			}
		}
		modifier.completeAddition(additionInfo);

		// The change retriever is scheduled only when no rollback was scheduled.
		if (!modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(),
				IndexUtils.getGlobalPartition(rootStorageSystemProvider))) {
			scheduleExternalAnalysisResultsChangeRetriever();
		}
	}

	/**
	 * Returns the commit that should be used as write commit for storing the
	 * external find data. Usually this will be the scheduling commit. However, when
	 * we find that another upload was scheduled for exactly the same commit (i.e.
	 * branch and timestamp) we are apparently overwriting the previous upload.
	 * Overwriting means changing the write commit so that it happened after the
	 * previous upload.
	 */
	private CommitDescriptor createUploadCommit(ExternalAnalysisSessionInfo session,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem.openProjectIndex(
				CommitDescriptorIndex.class, null);
		CommitDescriptor uploadCommit = jobDescriptor.getSchedulingCommit();
		long timeOffset = 0;

		// The upload is moved back to the first actual commit before the scheduling commit, and 20
		// ms are added. Example: the last actual commit is at 3000, so the write commit is 3020,
		// unless the check below applies.
		if (session.shouldMoveUploadToLastCommit()) {
			uploadCommit = commitDescriptorIndex.getFirstActualCommitBefore(uploadCommit, 0L).orElse(uploadCommit);
			// Leave a "gap" of 20 ms after the last actual commit.
			timeOffset = 20;
		}
		ExternalAnalysisResultIndex externalAnalysisIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));
		// If the result index already holds an upload at exactly this timestamp, the offset
		// becomes 1 ms and replaces any 20 ms gap. Example: a previous upload at 5000 and a new
		// one at 5000 give a write commit of 5001.
		ExternalAnalysisCommitInfo lastKnownUploadInfo = externalAnalysisIndex.getCommitInfo();
		if (lastKnownUploadInfo != null && uploadCommit.getTimestamp() == lastKnownUploadInfo.getTimestamp()) {
			timeOffset = UPLOAD_TO_OTHER_UPLOAD_OFFSET;
		}
		return new CommitDescriptor(uploadCommit.getBranchName(), uploadCommit.getTimestamp() + timeOffset);
	}

	/**
	 * Integrates the import data of this session into the external analysis
	 * result index.
	 */
	private void processSession(ExternalAnalysisSessionInfo session, CommitDescriptor artificialWriteCommit)
			throws StorageException {
		List<String> uniformPaths = sessionIndex.getUniformPathsInSession(session.getSessionId());
		for (int start = 0; start < uniformPaths.size(); start += BATCH_SIZE) {
			// The paths are processed in chunks of at most BATCH_SIZE. Example: 450 paths give the
			// chunks [0,200), [200,400) and [400,450).
			List<String> pathChunk = uniformPaths.subList(start, Math.min(start + BATCH_SIZE, uniformPaths.size()));
			importForPaths(session, pathChunk);
		}

		// This must run after all batches, because writtenPaths is only complete once every chunk
		// and every nested report import has been processed. The commit info is built afterwards,
		// so the recorded delta also contains these deletions.
		deleteNonUpdatedKeys(session);
		resultIndex.setCommitInfo(new ExternalAnalysisCommitInfo(artificialWriteCommit, session,
				stripPartitionPrefix(resultRecorder.obtainDelta(), session), hadTestData));
	}

	/**
	 * Trigger the {@link ExternalAnalysisResultsChangeRetriever} to update to the
	 * state after this trigger's execution.
	 */
	private void scheduleExternalAnalysisResultsChangeRetriever() throws StorageException {
		openWorkerIndex().getExternalSchedulingAccess().insertExternallyStartedTrigger(jobDescriptor.getProjectName(),
				ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
	}

	/** Opens the {@link WorkerIndex} located in global. */
	private WorkerIndex openWorkerIndex() throws StorageException {
		return IndexUtils.getGlobalPartition(rootStorageSystemProvider).openGlobalIndex(WorkerIndex.class, null);
	}

	/**
	 * Strips the partition prefix from a given {@link KeyDelta} containing prefix
	 * {@link StorageKey}.
	 */
	private static KeyDelta stripPartitionPrefix(KeyDelta delta, ExternalAnalysisSessionInfo session) {
		String partition = session.getPartition();
		return stripPartitionPrefix(delta, partition);
	}

	/**
	 * Strips the partition prefix from a given {@link KeyDelta} containing prefix
	 * {@link StorageKey}.
	 */
	public static KeyDelta stripPartitionPrefix(KeyDelta delta, String partition) {
		// This is the key of the empty path within the partition, so stripping it leaves keys
		// relative to the partition.
		String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");
		return new KeyDelta(stripPrefix(delta.getAddedOrChangedKeysAsStrings(), prefix),
				stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
	}

	/** Strips the prefix from all the given keys that have the specified prefix */
	private static Collection<StorageKey> stripPrefix(List<String> keys, String prefix) {
		return CollectionUtils.map(keys, key -> new StorageKey(StringUtils.stripPrefix(key, prefix)));
	}

	/**
	 * Create all the indexes required for processing the current session.
	 */
	private void createIndexes(SchemaAwareStorageSystem projectStorageSystem, CommitDescriptor plainWriteCommit,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(plainWriteCommit.getBranchName(),
				plainWriteCommit.getTimestamp());
		contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccess);
		binaryElementIndex = projectStorageSystem.openProjectIndex(BinaryElementIndex.class, historyAccess);
		simulinkModelInfoIndex = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class,
				SimulinkModelInfoIndex.INDEX_NAME, historyAccess);
		// These sets hold the paths present at the plain write commit, before this upload. They
		// are used for casing correction only.
		knownUniformPaths.addAll(contentIndex.getAllKeys());
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);
		pathLookupIndex = projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccess);
		typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccess);
		metricsDirectoryIndex = projectStorageSystem
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccess);
		createResultIndex(projectStorageSystem, artificialWriteCommit);
		issuePersister.commit = plainWriteCommit;
		issuePersister.issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
		issuePersister.issueHistoryIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		try {
			issuePersister.init(new ProcessorInfoMock(new SolmeRioLogger(getClass().getName(), getClass())));
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Create and open the result index on the artificial write commit.
	 */
	private void createResultIndex(SchemaAwareStorageSystem projectStorageSystem,
			ParentedCommitDescriptor artificialWriteCommit) throws StorageException {
		// This allows us to keep track of which sub-keys were written to the index.
		projectStorageSystem.getSchema().setDecorator((store) -> {
			resultRecorder = new RecordingStore(store);
			return resultRecorder;
		});

		HistoryAccessOption historyAccess = HistoryAccessOption
				.readHeadWriteTimestamp(artificialWriteCommit.getBranchName(), artificialWriteCommit.getTimestamp());
		// The explicit parent makes the write history on the artificial branch continue from the
		// parent commit when one is given.
		CommitDescriptor parentCommit = artificialWriteCommit.getFirstParentCommit();
		if (parentCommit != null) {
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class, historyAccess);
		projectStorageSystem.getSchema().setDecorator(null);
	}

	/**
	 * Get session info for the session pending for the scheduling commit
	 */
	private ExternalAnalysisSessionInfo getSession() throws StorageException {
		CommitDescriptor artificialCommit = ExternalUploadUtils.resolveNormalToArtificialBranchName(
				jobDescriptor.getSchedulingCommit(), getDefaultBranchName());
		// The session must exist and must already be committed (not open). Otherwise an assertion
		// fails.
		String sessionId = sessionIndex.getSessionIdByCommit(artificialCommit);
		CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit " + artificialCommit);
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				.orElseThrow(() -> new AssertionError("Could not find session for id " + sessionId));
		CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId + " not committed!");
		return session;
	}

	/**
	 * Imports the analysis results of the current session for the given paths into
	 * the result index.
	 */
	private void importForPaths(ExternalAnalysisSessionInfo session, List<String> uniformPaths) throws StorageException {
		// Both corrections map paths one to one and keep their order. The loop below relies on
		// this: entry i of the corrected list, the content list and the original list all describe
		// the same path.
		List<String> correctedUniformPaths = correctCasing(uniformPaths);
		correctedUniformPaths = correctPaths(correctedUniformPaths);

		List<TokenElementInfo> contentElements = contentIndex.getValues(correctedUniformPaths);
		Map<String, ExternalAnalysisImportInfos> importInfosByPath = sessionIndex
				.getImportInfos(session.getSessionId(), uniformPaths);
		PairList<String, ExternalAnalysisResult> resultValues = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = correctedUniformPaths.get(i);
			TokenElementInfo contentElement = contentElements.get(i);
			// Import infos are stored under the path as uploaded, so they are looked up by the
			// original path, not the corrected one.
			ExternalAnalysisImportInfos importInfos = importInfosByPath.get(uniformPaths.get(i));
			CCSMAssert.isNotNull(importInfos, "No import info found for " + uniformPath);

			// Raw reports are not stored themselves. Each report is parsed, and its infos are
			// inserted into the session before the recursive call, which reads them back and
			// writes results for the contained paths. Those paths are not split into batches of
			// BATCH_SIZE.
			if (ExternalAnalysisImportInfoReport.isRawReportPath(uniformPath)) {
				for (ExternalAnalysisImportInfoReport rawReportInfo : importInfos
						.filterByType(ExternalAnalysisImportInfoReport.class)) {
					ExternalAnalysisImportInfos parsedReportInfos = parseReport(rawReportInfo);
					sessionIndex.insertImportInfos(session.getSessionId(), parsedReportInfos);

					importForPaths(session, new ArrayList<>(parsedReportInfos.getContainedPaths()));
				}
			} else {
				Optional<ExternalAnalysisResult> optionalResult = createExternalAnalysisResult(uniformPath,
						importInfos, contentElement);
				if (optionalResult.isPresent()) {
					this.writtenPaths.add(uniformPath);
					resultValues.add(uniformPath, optionalResult.get());
				}
			}

		}

		// This is called even when no path in the chunk produced a result.
		PairList<String, ExternalAnalysisResults> storedValues = new PairList<>();
		resultValues.forEach((path, result) -> storedValues.add(path, result.toExternalAnalysisResults()));
		resultIndex.setAnalysisResults(session.getPartition(), storedValues);
	}

	/**
	 * Creates the index result by merging all import infos.
	 *
	 * @see #createExternalAnalysisResult(String, ExternalAnalysisImportInfo,
	 * TokenElementInfo)
	 */
	private Optional<ExternalAnalysisResult> createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfos importInfos, TokenElementInfo contentElement) throws StorageException {
		// The issues of issue CSV reports belong to no file: they go to the issue indexes.
		if (!importInfos.filterByType(ExternalAnalysisImportInfoIssues.class).isEmpty()) {
			issuePersister.persistIssues(importInfos);
			return Optional.empty();
		}
		ExternalAnalysisResult.ExternalAnalysisResultBuilder resultBuilder = ExternalAnalysisResult.builder();
		boolean resultContainsData = false;
		for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
			Optional<ExternalAnalysisResult> optionalResult = createExternalAnalysisResult(uniformPath, importInfo,
					contentElement);
			// merge signals duplicate data with an AssertionError. Only that import info is
			// skipped, and resultContainsData becomes true only after a merge succeeds.
			if (optionalResult.isPresent()) {
				try {
					resultBuilder.merge(optionalResult.get());
					resultContainsData = true;
				} catch (AssertionError e) {
					getLogger().error("Got duplicate information for path '" + uniformPath
							+ "'. Skipping and continuing with next import info!", e);
				}
			}
		}
		if (resultContainsData) {
			return Optional.of(resultBuilder.build());
		}
		return Optional.empty();
	}

	/**
	 * Parses the content of "raw" report import info. The report content is parsed
	 * and for each result found a detached import info is created.
	 */
	private ExternalAnalysisImportInfos parseReport(ExternalAnalysisImportInfoReport rawReportInfo)
			throws StorageException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		IReportParser reportParser = createReportParser(rawReportInfo);
		// All report strings share one parser. A parse error in any of them aborts the whole
		// session as a StorageException.
		for (String report : rawReportInfo.getData()) {
			try {
				reportParser.parse(report);
				infos.addAll(reportParser.getInfos(contentIndex, binaryElementIndex));
			} catch (ReportParserException e) {
				throw new StorageException("Could not parse report", e);
			}
		}
		return infos;
	}

	/** Create an {@link IReportParser} based on the given report info type. */
	private IReportParser createReportParser(ExternalAnalysisImportInfoReport importInfo) {
		EReportFormat reportFormat = EnumUtils.valueOfIgnoreCase(EReportFormat.class, importInfo.getReportFormat());
		IReportParser reportParser = ReportParserFactory.createParser(reportFormat);
		reportParser.init(getLogger(), pathLookupIndex, typeIndex);
		// A path prefix is applied only to test report parsers, and only when it is non-empty.
		if (reportParser instanceof TestReportParserBase) {
			String pathPrefix = importInfo.getPathPrefix();
			if (!StringUtils.isEmpty(pathPrefix)) {
				((TestReportParserBase) reportParser).setPathPrefix(pathPrefix);
			}
		}
		return reportParser;
	}

	/**
	 * Replaces each path with its best non-ambiguous match from the
	 * pathLookupIndex. Testwise-coverage artifacts and non-code paths are kept
	 * unchanged.
	 */
	private List<String> correctPaths(List<String> uniformPaths) {
		return CollectionUtils.map(uniformPaths, path -> {
			try {
				// Testwise coverage artifacts and "-non-code-" paths skip the lookup. If the
				// lookup fails, the error is logged and the path is kept as it is.
				if (TestwiseCoverageArtifactUtils.isTestwiseCoverageArtifact(path) || path.startsWith("-non-code-")) {
					return path;
				}
				Optional<String> lookedUpPath = pathLookupIndex.lookupBestMatchForPath(path, getLogger());
				return lookedUpPath.orElse(path);
			} catch (StorageException e) {
				getLogger().error("Couldn't access the pathLookupIndex to return the best match for path: " + path, e);
				return path;
			}
		});
	}

	/**
	 * Based on the concrete type of the {@link ExternalAnalysisImportInfo} and the
	 * path this creates the result directly from the import info or calls
	 * createFileResult.
	 */
	private Optional<ExternalAnalysisResult> createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfo<?> importInfo, TokenElementInfo contentElement) throws StorageException {
		// These kinds are stored unchanged from the import info and need no file content or
		// location adjustment.
		if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange
				|| ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				|| TypeIndex.isLibraryInfoPath(uniformPath)
				|| TestwiseCoverageArtifactUtils.isTestwiseCoverageArtifact(uniformPath)
				|| TestDetailsArtifactUtils.isTestDetailsArtifact(uniformPath)) {
			return Optional.of(ExternalAnalysisResult.createFromImportInfo(importInfo));
		}
		if (importInfo instanceof ExternalAnalysisImportInfoTestExecution) {
			hadTestData = true;
			return Optional.of(ExternalAnalysisResult.createFromImportInfo(importInfo));
		}
		// An architecture artifact path must already exist in the metrics directory index.
		// Otherwise its metrics are dropped.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			if (metricsDirectoryIndex.getValue(uniformPath) == null) {
				getLogger().error("Cannot add metrics to a path that does not exist: " + uniformPath);
				return Optional.empty();
			}
			return Optional.ofNullable(ExternalAnalysisResult.createFromImportInfo(importInfo));
		}
		return createFileResult(uniformPath, contentElement, importInfo);
	}

	/**
	 * Returns a list of paths with corrected casing. Paths that are unknown but
	 * match a known path case-insensitively are replaced by the known path.
	 */
	private List<String> correctCasing(List<String> uniformPaths) {
		List<String> correctedPaths = new ArrayList<>();
		for (String path : uniformPaths) {
			// Testwise coverage artifacts keep their path. A path that is unknown but matches a
			// known path when case is ignored takes the known casing. All other paths are left
			// unchanged.
			if (TestwiseCoverageArtifactUtils.isTestwiseCoverageArtifact(path)) {
				correctedPaths.add(path);
			} else if (!knownUniformPaths.contains(path) && caseInsensitiveUniformPaths.contains(path)) {
				correctedPaths.add(caseInsensitiveUniformPaths.get(path));
			} else {
				correctedPaths.add(path);
			}
		}
		return correctedPaths;
	}

	/**
	 * Creates the index result for a particular file by combining the content info
	 * from the imports and adjusting the offsets of all findings, line coverage and
	 * coverage probes.
	 */
	private Optional<ExternalAnalysisResult> createFileResult(String uniformPath, TokenElementInfo contentInfo,
			ExternalAnalysisImportInfo<?> importInfo) throws StorageException {
		// A file missing from the content index yields no result. It is therefore not added to
		// writtenPaths, and any earlier result for it in this partition is removed by
		// deleteNonUpdatedKeys.
		if (contentInfo == null) {
			getLogger().warn("Obtained external results for a file that is not in the index: " + uniformPath);
			return Optional.empty();
		}

		// This is only logged. Processing continues and the file result is still built.
		if (importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo) {
			getLogger().error("Non-process path " + uniformPath + " contained process metrics!");
		}

		String importedContent = getImportedContent(contentInfo, importInfo);
		// The adjuster maps locations from the imported text to the indexed text. When no content
		// was imported, both texts are the same.
		LocationAdjuster adjuster = new LocationAdjuster(importedContent, contentInfo.getText(), uniformPath);

		LineCoverageInfo coverageInfo = null;
		if (importInfo instanceof ExternalAnalysisImportInfoLineCoverage) {
			coverageInfo = ((ExternalAnalysisImportInfoLineCoverage) importInfo).getData();
			if (coverageInfo != null) {
				hadTestData = true;
				getLogger().info("Processing coverage info for file " + uniformPath + " with timestamp "
						+ coverageInfo.getTimestamp());

				// If the coverage cannot be adjusted to the current content, the whole result for
				// this import info is dropped. hadTestData has already been set at this point.
				coverageInfo = TestCoverageUtils.adjustCoverageInfo(coverageInfo, adjuster, getLogger());
				if (coverageInfo == null) {
					return Optional.empty();
				}
			}
		}

		return Optional
				.of(ExternalAnalysisResult.builder()
						.findings(computeAdjustedFindings(importInfo, importedContent, adjuster))
						.lineCoverage(coverageInfo).probeCoverage(computeCoverageProbe(importInfo, adjuster))
						.metrics(computeMetrics(importInfo))
						.dependencyInfo(computeDependencyInfo(importInfo, importedContent)).build());
	}

	/**
	 * Returns the adjusted list of findings for the current {@link ExternalAnalysisResult},
	 * or an empty list if the {@code importInfo} is not of type
	 * {@link ExternalAnalysisImportInfoFindings}.
	 */
	private List<IndexFinding> computeAdjustedFindings(ExternalAnalysisImportInfo<?> importInfo,
			String importedContent, LocationAdjuster adjuster) throws StorageException {
		if (!(importInfo instanceof ExternalAnalysisImportInfoFindings)) {
			return Collections.emptyList();
		}
		List<DetachedFinding> findings = ((ExternalAnalysisImportInfoFindings) importInfo).getData();
		// Order matters here. Missing offsets are filled in using the imported content first,
		// because the line numbers refer to that text. Only then are the locations adjusted to the
		// indexed content. The Simulink correction runs last, on the adjusted locations.
		ArrayList<DetachedFinding> adjustedFindings = correctSimulinkLocations(IndexFindingUtils.adjustFindingLocations(
				adjuster, fillInMissingOffsets(findings, importedContent), getLogger()));

		return correctFindingTimestamps(adjustedFindings);
	}

	/**
	 * Adjusts the {@link ProbeCoverageInfo} of the given import info and returns
	 * it.
	 */
	private ProbeCoverageInfo computeCoverageProbe(ExternalAnalysisImportInfo<?> importInfo,
			LocationAdjuster adjuster) {
		if (!(importInfo instanceof ExternalAnalysisImportInfoProbeCoverage)) {
			return null;
		}
		ExternalAnalysisImportInfoProbeCoverage probeCoverageImportInfo = (ExternalAnalysisImportInfoProbeCoverage) importInfo;
		// The probe coverage is adjusted in place, so getData returns the adjusted object.
		adjustProbeBasedCoverage(probeCoverageImportInfo, adjuster);
		return ((ExternalAnalysisImportInfoProbeCoverage) importInfo).getData();
	}

	/** Returns the metrics of the given import info. */
	private static PairList<String, Serializable> computeMetrics(ExternalAnalysisImportInfo<?> importInfo) {
		if (!(importInfo instanceof ExternalAnalysisImportInfoMetrics)) {
			return null;
		}
		return ((ExternalAnalysisImportInfoMetrics) importInfo).getData();
	}

	/**
	 * Returns the {@link ExternalDependencyInfo} of the given import info after
	 * filling in any missing offsets.
	 */
	private ExternalDependencyInfo computeDependencyInfo(ExternalAnalysisImportInfo<?> importInfo,
			String importedContent) {
		if (!(importInfo instanceof ExternalAnalysisImportInfoDependencyInfo)) {
			return null;
		}
		ExternalDependencyInfo dependencyInfo = ((ExternalAnalysisImportInfoDependencyInfo) importInfo).getData();
		fillInMissingOffsets(importedContent, dependencyInfo);
		return dependencyInfo;
	}

	/**
	 * Adjusts all probe based coverage import data to the current source file
	 * content.
	 */
	private void adjustProbeBasedCoverage(ExternalAnalysisImportInfoProbeCoverage importInfo,
			LocationAdjuster adjuster) {
		ProbeCoverageInfo probeCoverageInfo = importInfo.getData();
		TestCoverageUtils.adjustProbeBasedCoverage(probeCoverageInfo, adjuster, getLogger());
	}

	/**
	 * Fills in missing offsets in the {@link ExternalDependencyInfo} operating
	 * directly on dependencyInfo.
	 */
	private void fillInMissingOffsets(String content, ExternalDependencyInfo dependencyInfo) {
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(content);
		List<ExternalDependencyInfo.Dependency> dependencies = dependencyInfo.getDependencies();
		for (ExternalDependencyInfo.Dependency dependency : dependencies) {
			// The locations are copied first because the dependency's own list is cleared and
			// refilled with the completed locations.
			List<TextRegionLocation> locations = new ArrayList<>(dependency.getLocations());
			dependency.getLocations().clear();
			for (TextRegionLocation location : locations) {
				dependency.getLocations().add(
						IndexFindingUtils.fillInMissingOffsets(location, lineOffsetConverter, content, getLogger()));
			}
		}
	}

	/**
	 * Update all of the {@link QualifiedNameLocation}s corresponding to a simulink
	 * path with the full QualifiedName.
	 */
	private ArrayList<DetachedFinding> correctSimulinkLocations(ArrayList<DetachedFinding> findings)
			throws StorageException {
		if (findings.isEmpty()) {
			return findings;
		}
		// Only the first finding's path decides whether this is a Simulink file, which assumes all
		// findings here belong to the same path.
		String path = findings.get(0).getLocation().getUniformPath();
		if (!SimulinkFileSynchronizer.isSimulinkPath(path)) {
			return findings;
		}
		for (DetachedFinding finding : findings) {
			if (finding.getLocation() instanceof QualifiedNameLocation) {
				finding.setLocation(correctSimulinkLocation((QualifiedNameLocation) finding.getLocation()));
			}
		}
		return findings;
	}

	/**
	 * Iterates through sub-paths of the qualified name in the {@link QualifiedNameLocation} of the
	 * finding until one is found, thats found in the {@link SimulinkModelInfoIndex}.
	 */
	private ElementLocation correctSimulinkLocation(QualifiedNameLocation location) throws StorageException {
		// Everything up to the first ':' is dropped. The remaining id is then shortened one
		// '/'-separated segment at a time until a block id maps to this file. An id without '/' is
		// never looked up and falls back to a whole-file ElementLocation. Example: "m:a/b/c" tries
		// "a/b/c", then "a/b".
		String id = location.getQualifiedName();
		if (id.contains(":")) {
			id = id.split(":", 2)[1];
		}
		while (id.contains("/")) {
			List<String> paths = simulinkModelInfoIndex.getUniformPathsForBlockId(id);
			if (!paths.isEmpty() && paths.contains(location.getUniformPath())) {
				return new QualifiedNameLocation(id, location.getLocation(), location.getUniformPath());
			}
			id = StringUtils.removeLastPart(id, '/');
		}
		return new ElementLocation(location.getLocation(), location.getUniformPath());
	}

	/**
	 * Returns the imported content or the index version if no usable content was
	 * imported.
	 */
	private static String getImportedContent(TokenElementInfo contentInfo, ExternalAnalysisImportInfo<?> importInfo) {
		// Only findings import infos carry their own content. Every other kind uses the indexed
		// text.
		String importedContent = "";
		if (importInfo instanceof ExternalAnalysisImportInfoFindings) {
			importedContent = ((ExternalAnalysisImportInfoFindings) importInfo).getContent();
		}
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = contentInfo.getText();
		}
		return importedContent;
	}

	/**
	 * Converts the findings to {@link IndexFinding}s with timestamp 0.
	 */
	private static List<IndexFinding> correctFindingTimestamps(ArrayList<DetachedFinding> adjustedFindings) {
		// Every finding is stored with timestamp 0.
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0));
	}

	/**
	 * Fills in offsets for locations where only line information exists. Uses a
	 * lazy-creation of the {@link LineOffsetConverter} since it is not always
	 * needed.
	 */
	private List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String content) {
		LineOffsetConverter converter = null;
		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}

			TextRegionLocation location = (TextRegionLocation) finding.getLocation();

			// both offsets set
			if (hasValidOffsets(location)) {
				continue;
			}

			// offsets missing, but affected lines should be set so we lazy load the converter
			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}
			// Both lines must exist in the content. Otherwise the finding falls back to a
			// whole-file location.
			if (converter.isValidLine(location.getRawStartLine()) && converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, content, getLogger()));
				convertStatementPathOffsets(finding, converter, content);
			} else {
				// malformed line information? fall back to whole file
				finding.setLocation(new ElementLocation(location.getLocation(), location.getUniformPath()));
			}
		}
		return findings;
	}

	/**
	 * In some cases we might have filled in line information in the detached
	 * finding's location, but the {@link StatementPathElement#getLocation()}s might
	 * still need a fill-in.
	 */
	private void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter, String content) {
		if (finding.getStatementPath().isEmpty()) {
			// nothing to do!
			return;
		}

		for (StatementPathElement pathElement : finding.getStatementPath()) {
			// Statement path locations are assumed to be TextRegionLocations; any other type fails
			// the cast.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			pathElement.setLocation(
					IndexFindingUtils.fillInMissingOffsets(pathElementLocation, converter, content, getLogger()));
		}
	}

	/**
	 * Returns true if both the raw start and end offsets have been set for the
	 * specified location.
	 */
	private static boolean hasValidOffsets(TextRegionLocation location) {
		// An offset of -1 marks it as missing.
		return location.getRawStartOffset() != -1 && location.getRawEndOffset() != -1;
	}

	/**
	 * Deletes all keys in the session's partition of the result index that have
	 * not been updated in this upload.
	 */
	private void deleteNonUpdatedKeys(ExternalAnalysisSessionInfo session) throws StorageException {
		List<String> toDelete = new ArrayList<>();
		// Each upload replaces the whole partition. Any path in it that was not written by this
		// session is removed.
		for (String path : resultIndex.getAllElementPaths(session.getPartition())) {
			if (!writtenPaths.contains(path)) {
				toDelete.add(path);
			}
		}

		resultIndex.removeElementResults(session.getPartition(), toDelete);
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
