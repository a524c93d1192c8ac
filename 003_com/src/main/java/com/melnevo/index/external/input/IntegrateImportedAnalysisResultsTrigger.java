package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResult;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.IStoreDecorator;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A trigger for adding the content that has been imported using the external
 * analysis service to an index
 * 
 */
public class IntegrateImportedAnalysisResultsTrigger extends PrivilegedTriggerBase {

	/**
	 * offset for accessing any artifacts that have been written by the import
	 * trigger.
	 */
	public static final int TIMESTAMP_OFFSET = 20;

	/** Maximum size for each batch */
	private static final int BATCH_SIZE = 200;

	/** The import session index. */
	private ExternalAnalysisImportSessionIndex sessionIndex;
	/** The content index. */
	private TokenElementIndex contentIndex;
	/** The Simulink model info index. */
	private SimulinkModelInfoIndex simulinkModelInfoIndex;
	/** The metric directory index. */
	private MetricDirectoryIndex metricsDirectoryIndex;

	/** Set of all paths that are in the content index. */
	private final Set<String> knownUniformPaths = new HashSet<>();

	/** Set of all paths that are in the content index (case insensitively). */
	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	/** The external analysis result index. */
	private ExternalAnalysisResultIndex resultIndex;
	/** The recorder for the result index. */
	private RecordingStore resultRecorder;

	/** Set of paths that have been written to the result index. */
	private final Set<String> writtenPaths = new HashSet<>();

	@Override
	public void execute() throws StorageException {
		CommitDescriptor schedulingCommit = jobDescriptor
				.getSchedulingCommit();
		// Writes go to the scheduling timestamp plus the offset, for example 1000 becomes 1020.
		// The content indexes are then read at this later timestamp, so they see artifacts written
		// by the import trigger.
		CommitDescriptor schedulingWriteCommit = new CommitDescriptor(
				schedulingCommit.getBranchName(), schedulingCommit
						.getTimestamp() + TIMESTAMP_OFFSET);
		CommitDescriptor artificialWriteCommit = ExternalUploadServiceBase
				.resolveNormalToArtificialBranchName(schedulingWriteCommit,
						getDefaultBranchName());

		IStorageSystem rawProjectStorageSystem = rootStorageSystem
				.getPartition(jobDescriptor.getProjectName());

		ExternalAnalysisResultsIndexModifier modifier = new ExternalAnalysisResultsIndexModifier(
				rawProjectStorageSystem);
		ExternalAnalysisResultsIndexModifier.AdditionInfo additionInfo = modifier
				.prepareForAddition(artificialWriteCommit);
		createIndexes(modifier.getModificationStorageSystem(),
				schedulingWriteCommit, additionInfo.getArtificialWriteCommit());
		ExternalAnalysisSessionInfo session = getSession();
		// The session is deleted even if processing throws, so a failed run does not leave it
		// behind.
		try {
			processSession(session, additionInfo.getArtificialWriteCommit());
		} finally {
			sessionIndex.deleteSession(session.getSessionId());
		}

		modifier.completeAddition(additionInfo);

		// The change retriever is only scheduled when no rollback was scheduled.
		if (!modifier.scheduleRollbackIfNeeded(
				jobDescriptor.getProjectName(),
				IndexUtils.getGlobalPartition(rootStorageSystem))) {
			scheduleExternalAnalysisResultsChangeRetriever();
		}
	}

	/**
	 * Process a session and generate the results for all uniformPaths contained
	 * in the session. Results of paths not written by this session are removed
	 * and the commit info is stored in the result index.
	 * 
	 * @param session
	 *            Current external analysis session.
	 * @param artificialWriteCommit
	 *            The artificial write commit for that session.
	 * @throws StorageException
	 */
	private void processSession(ExternalAnalysisSessionInfo session,
			CommitDescriptor artificialWriteCommit) throws StorageException {
		List<String> uniformPaths = sessionIndex.getUniformPathsInSession(session
				.getSessionId());

		// Paths are processed in batches of at most 200. For example, 450 paths give batches of
		// 200, 200 and 50.
		for (int start = 0; start < uniformPaths.size(); start += BATCH_SIZE) {
			List<String> pathChunk = uniformPaths.subList(start,
					Math.min(start + BATCH_SIZE, uniformPaths.size()));
			importForPaths(session, pathChunk);
		}

		// Deletions must happen before the delta is obtained so that they appear in the commit
		// info. Paths whose result was null are missing from the written set, so their older
		// results are removed too.
		deleteNonUpdatedKeys(session);
		resultIndex.setCommitInfo(new ExternalAnalysisCommitInfo(
				artificialWriteCommit, session,
				stripPartitionPrefix(resultRecorder.obtainDelta(), session)));
	}

	/**
	 * Schedule the ExternalAnalysisResultsChangeRetriever for this project.
	 * 
	 * @throws StorageException
	 */
	private void scheduleExternalAnalysisResultsChangeRetriever()
			throws StorageException {
		openWorkerIndex().insertExternallyStartedTrigger(
				jobDescriptor.getProjectName(),
				ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
	}

	/**
	 * Return the worker index from the global partition.
	 */
	private WorkerIndex openWorkerIndex() throws StorageException {
		return (WorkerIndex) IndexUtils.getGlobalPartition(rootStorageSystem)
				.openIndex("worker", WorkerIndex.class, null);
	}

	/**
	 * Modify the given KeyDelta such that it contains the keys without
	 * partition. Used so the keys match the ones in the
	 * ExternalAnalysisResultsChangeRetriever (which also writes the artificial
	 * write commit with that delta which is used again here).
	 */
	private static KeyDelta stripPartitionPrefix(KeyDelta delta,
			ExternalAnalysisSessionInfo session) {
		String partition = session.getPartition();
		return stripPartitionPrefix(delta, partition);
	}

	/**
	 * Modify the given KeyDelta such that it contains the keys without
	 * partition.
	 */
	public static KeyDelta stripPartitionPrefix(KeyDelta delta,
			String partition) {
		// The key of the empty path in the partition serves as the prefix common to all path keys
		// of that partition.
		String prefix = ExternalAnalysisResultIndex.makePathKey(partition, "");
		return new KeyDelta(stripPrefix(delta.getAddedOrChangedKeysAsStrings(),
				prefix), stripPrefix(delta.getDeletedKeysAsStrings(), prefix));
	}

	/**
	 * Strip a given prefix from the given keys.
	 */
	private static Collection<StorageKey> stripPrefix(List<String> keys,
			final String prefix) {
		return CollectionUtils.map(keys, key -> new StorageKey(StringUtils
						.stripPrefix(key, prefix)));
	}

	/**
	 * Create all indices used in this class.
	 */
	private void createIndexes(SchemaAwareStorageSystem projectStorageSystem,
			CommitDescriptor plainWriteCommit,
			ParentedCommitDescriptor artificialWriteCommit)
			throws StorageException {
		sessionIndex = (ExternalAnalysisImportSessionIndex) projectStorageSystem
				.openIndex("external-analysis-session",
						ExternalAnalysisImportSessionIndex.class, null);

		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(
				plainWriteCommit.getBranchName(),
				plainWriteCommit.getTimestamp());

		contentIndex = (TokenElementIndex) projectStorageSystem.openIndex(
				"content", TokenElementIndex.class, historyAccess);

		simulinkModelInfoIndex = (SimulinkModelInfoIndex) projectStorageSystem
				.openIndex("simulink-model-info",
						SimulinkModelInfoIndex.class, historyAccess);

		// The known paths reflect the content index at the shifted write timestamp and are used
		// for the casing correction.
		knownUniformPaths.addAll(contentIndex.getAllKeys());
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);

		metricsDirectoryIndex = (MetricDirectoryIndex) projectStorageSystem
				.openIndex("metrics-dir",
						MetricDirectoryIndex.class, historyAccess);

		createResultIndex(projectStorageSystem, artificialWriteCommit);
	}

	/**
	 * Creates the result index and sets a recorder.
	 */
	private void createResultIndex(
			SchemaAwareStorageSystem projectStorageSystem,
			ParentedCommitDescriptor artificialWriteCommit)
			throws StorageException {
		// The decorator is only in place while the result index is opened, so only its store is
		// wrapped by the recorder whose delta becomes the commit info. It is reset afterwards so
		// that later opened indexes are not recorded.
		projectStorageSystem.getSchema().setDecorator(new IStoreDecorator() {

			@Override
			public IStore decorate(IStore store) {
				resultRecorder = new RecordingStore(store, null);
				return resultRecorder;
			}
		});

		HistoryAccessOption historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
				artificialWriteCommit.getBranchName(),
				artificialWriteCommit.getTimestamp());

		CommitDescriptor parentCommit = artificialWriteCommit
				.getFirstParentCommit();
		// The parent is null when there is no earlier commit, and then no explicit parent is set.
		if (parentCommit != null) {
			historyAccess.setExplicitParentCommit(parentCommit.getBranchName(),
					parentCommit.getTimestamp());
		}

		resultIndex = (ExternalAnalysisResultIndex) projectStorageSystem
				.openIndex("external-analysis-results",
						ExternalAnalysisResultIndex.class, historyAccess);

		projectStorageSystem.getSchema().setDecorator(null);
	}

	/**
	 * Returns the current session that this trigger is supposed to integrate
	 * into Melnevo.
	 *
	 * @return the session, never <code>null</code>
	 */
	private ExternalAnalysisSessionInfo getSession() throws StorageException {
		CommitDescriptor artificialCommit = ExternalUploadServiceBase
				.resolveNormalToArtificialBranchName(
						jobDescriptor.getSchedulingCommit(),
						getDefaultBranchName());

		// The session is keyed by the unshifted scheduling commit, not by the write commit with
		// the offset.
		String sessionId = sessionIndex.getSessionIdByCommit(artificialCommit);
		CCSMAssert.isNotNull(sessionId, "Could not find session ID for commit "
				+ artificialCommit);

		ExternalAnalysisSessionInfo session = sessionIndex
				.getSessionInfo(sessionId);
		CCSMAssert.isNotNull(session, "Could not find session for id "
				+ sessionId);
		// Only committed sessions may be integrated.
		CCSMAssert.isTrue(!session.isOpen(), "Session " + sessionId
				+ " not committed!");

		return session;
	}

	/**
	 * Import the given uniformPaths from the session's import infos.
	 */
	private void importForPaths(ExternalAnalysisSessionInfo session,
			List<String> uniformPaths) throws StorageException {
		// Only the content lookup and the stored result use the corrected casing. Import infos are
		// read with the paths as uploaded, and all three lists are matched by index, so they must
		// keep the same length and order.
		List<String> correctedUniformPaths = correctCasing(uniformPaths);
		List<TokenElementInfo> contentElements = contentIndex
				.getValues(correctedUniformPaths);
		List<ExternalAnalysisImportInfo> importInfos = sessionIndex
				.getImportInfos(session.getSessionId(), uniformPaths);
		PairList<String, ExternalAnalysisResult> resultValues = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = correctedUniformPaths.get(i);
			ExternalAnalysisImportInfo importInfo = importInfos.get(i);
			CCSMAssert.isNotNull(importInfo, "No import info found for "
					+ uniformPath);
			TokenElementInfo contentElement = contentElements.get(i);
			ExternalAnalysisResult result = createExternalAnalysisResult(
					uniformPath, importInfo, contentElement);
			if (result != null) {
				resultValues.add(uniformPath, result);
				writtenPaths.add(uniformPath);
			}
		}
		resultIndex.setAnalysisResults(session.getPartition(), resultValues);
	}

	/**
	 * Creates a corresponding result for the given import info.
	 */
	private ExternalAnalysisResult createExternalAnalysisResult(String uniformPath,
			ExternalAnalysisImportInfo importInfo, TokenElementInfo contentElement) throws StorageException {
		// The checks run in priority order. Metric changes win over every path kind, and plain
		// files are the fallback.
		if (importInfo.getMetricChanges() != null) {
			return createMetricDescriptionResult(importInfo);
		}
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return createProcessArtifactResult(uniformPath, importInfo);
		}
		if (TypeIndex.isLibraryInfoPath(uniformPath)) {
			return createLibraryInfoResult(importInfo);
		}
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return createArchitectureResult(uniformPath, importInfo);
		}
		return createFileResult(uniformPath, contentElement, importInfo);
	}

	/**
	 * Create result for a path that points to a metric description.
	 */
	private static ExternalAnalysisResult createMetricDescriptionResult(
			ExternalAnalysisImportInfo externalAnalysisImportInfo) {
		return new ExternalAnalysisResult(externalAnalysisImportInfo
				.getMetricChanges());
	}

	/**
	 * Create result for a path that points to an architecture artifact.
	 */
	private ExternalAnalysisResult createArchitectureResult(String uniformPath,
			ExternalAnalysisImportInfo externalAnalysisImportInfo)
			throws StorageException {
		if (metricsDirectoryIndex.getValue(uniformPath) == null) {
			getLogger().error(
					"Cannot add metrics to a path that does not exist: "
							+ uniformPath);
			return null;
		}

		return new ExternalAnalysisResult(null, null,
				externalAnalysisImportInfo.getMetrics());
	}

	/**
	 * Correct the casing of the uniform paths if it contains a path whose
	 * casing can be corrected against the tracked path set.
	 */
	private List<String> correctCasing(List<String> uniformPaths) {
		List<String> correctedPaths = new ArrayList<>();
		for (String path : uniformPaths) {
			// An exact match always wins. The casing is only replaced when the exact path is
			// unknown but a case-insensitive match exists in the content index.
			if (!knownUniformPaths.contains(path)
					&& caseInsensitiveUniformPaths.contains(path)) {
				correctedPaths.add(caseInsensitiveUniformPaths.get(path));
			} else {
				correctedPaths.add(path);
			}
		}
		return correctedPaths;
	}

	/**
	 * Create result for a path that points to a process artifact.
	 */
	private ExternalAnalysisResult createProcessArtifactResult(String uniformPath,
			ExternalAnalysisImportInfo importInfo) {
		// A process artifact with coverage or findings is only logged. The result still keeps just
		// the process info, and the coverage and findings are not stored.
		if (importInfo.getCoverageInfo() != null || !importInfo.getFindings().isEmpty()) {
			getLogger().error(
					"Path " + uniformPath + " for process artifact "
							+ "contained coverage or findings!");
		}
		return new ExternalAnalysisResult(importInfo.getProcessInfo());
	}

	/**
	 * Create result for a path poiting to a library info.
	 */
	private static ExternalAnalysisResult createLibraryInfoResult(
			ExternalAnalysisImportInfo externalAnalysisImportInfo) {
		return new ExternalAnalysisResult(externalAnalysisImportInfo
				.getLibraryTypes());
	}

	/**
	 * Create result for a normal file path.
	 */
	private ExternalAnalysisResult createFileResult(String uniformPath,
			TokenElementInfo contentInfo, ExternalAnalysisImportInfo importInfo) throws StorageException {
		if (contentInfo == null) {
			getLogger()
					.error("Obtained external results for a file that is not "
							+ "in the index: " + uniformPath);
			return null;
		}
		// This is only logged. Any process info is not stored for a normal file.
		if (importInfo.getProcessInfo() != null) {
			getLogger().error(
					"Non-process path " + uniformPath + " contained "
							+ "process metrics!");
		}
		// If the upload carried no content, the indexed text is used, so the adjuster then maps
		// locations onto identical text.
		String importedContent = getImportedContent(contentInfo, importInfo);
		LocationAdjuster adjuster = new LocationAdjuster(importedContent,
				contentInfo.getText(), uniformPath);
		// Missing offsets are computed against the imported content first, because the adjuster
		// translates locations from the imported text to the indexed text.
		ArrayList<DetachedFinding> adjustedFindings = correctSimulinkLocations(adjuster
				.adjustFindingLocations(
						fillInMissingOffsets(
								importInfo.getFindings(), importedContent), getLogger()));
		try {
			return new ExternalAnalysisResult(correctFindingTimestamps(adjustedFindings),
					LineCoverageUtils.adjustCoverageInfo(importInfo
							.getCoverageInfo(), adjuster), importInfo.getMetrics());
		} catch (SolmeRioException e) {
			getLogger().error(
					"Obtained invalid coverage info for file " + uniformPath
							+ ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * This method checks whether this was a Simulink path and corrects the
	 * locations if necessary.
	 */
	private ArrayList<DetachedFinding> correctSimulinkLocations(
			ArrayList<DetachedFinding> findings) throws StorageException {
		if (findings.isEmpty()) {
			return findings;
		}
		// All findings here come from one file, so the first finding's path decides whether the
		// Simulink correction applies.
		String path = findings.get(0).getLocation().getUniformPath();
		if (!SimulinkFileSynchronizer.isSimulinkPath(path)) {
			return findings;
		}
		for (DetachedFinding finding : findings) {
			if (finding.getLocation() instanceof QualifiedNameLocation) {
				finding.setLocation(correctSimulinkLocation((QualifiedNameLocation) finding
						.getLocation()));
			}
		}
		return findings;
	}

	/**
	 * Tries to correct the ID in the {@link QualifiedNameLocation} and then
	 * returns a new one.
	 */
	private ElementLocation correctSimulinkLocation(
			QualifiedNameLocation location) throws StorageException {
		String id = location.getQualifiedName();
		// Everything up to the first colon is dropped, so "m:a/b/c" becomes "a/b/c".
		if (id.contains(":")) {
			id = id.split(":", 2)[1];
		}
		// The id is shortened one segment at a time, so "a/b/c" tries "a/b/c" and then "a/b". An
		// id without a slash is never looked up and ends as a plain element location.
		while (id.contains("/")) {

			List<String> paths = simulinkModelInfoIndex
					.getUniformPathsForBlockId(id);
			// A block id only counts as a match when it is known for this finding's own file.
			if (!paths.isEmpty() && paths.contains(location.getUniformPath())) {
				return new QualifiedNameLocation(id, location.getLocation(),
						location.getUniformPath());
			}

			id = StringUtils.removeLastPart(id, '/');
		}

		return new ElementLocation(location.getLocation(),
				location.getUniformPath());
	}

	/**
	 * Returns the imported content or the file system content if none was
	 * imported.
	 */
	private static String getImportedContent(TokenElementInfo contentInfo,
			ExternalAnalysisImportInfo importInfo) {
		String importedContent = importInfo.getContent();
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = contentInfo.getText();
		}
		return importedContent;
	}

	/** Set the timestamp in all findings to zero. */
	private static List<IndexFinding> correctFindingTimestamps(
			ArrayList<DetachedFinding> adjustedFindings) {
		// Every finding gets the timestamp zero.
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0));
	}

	/** A sentinel value that indicates invalid offsets. */
	public static final int INVALID_OFFSET = -1;

	/**
	 * Fill in the missing offsets in stored text region locations by computed
	 * using the LineOffsetConverter or by making the location an
	 * ElementLocation if the referenced line does not exist.
	 */
	private static List<DetachedFinding> fillInMissingOffsets(
			List<DetachedFinding> findings, String content) {
		LineOffsetConverter converter = null;

		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}
			TextRegionLocation location = (TextRegionLocation) finding
					.getLocation();
			if (hasValidOffsets(location)) {
				continue;
			}

			// The converter is created lazily, so content is only split into lines when some
			// finding actually lacks offsets.
			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}

			// Lines that do not exist in the content cannot be mapped to offsets, so the finding
			// falls back to a location covering the whole element rather than failing the import.
			if (!converter.isValidLine(location.getRawStartLine()) || !converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(new ElementLocation(location.getLocation(), location.getUniformPath()));
				continue;
			}

			int startOffset = converter.getOffset(location.getRawStartLine());

			int endOffset = content.length();
			if (location.getRawEndLine() < converter.getLineCount()) {
				// The end offset is one before the start of the following line, so if the next
				// line starts at offset 40 the region ends at 39. The last line has no following
				// line and ends at the content length instead.
				endOffset = converter.getOffset(location.getRawEndLine() + 1) - 1;
			}

			finding.setLocation(new TextRegionLocation(location.getLocation(),
					location.getUniformPath(), startOffset, endOffset, location
							.getRawStartLine(), location.getRawEndLine()));
		}

		return findings;
	}

	/** Checks whether the given location has valid offsets. */
	private static boolean hasValidOffsets(TextRegionLocation location) {
		// If either offset is the sentinel value, the offsets of the whole region are recomputed
		// from its lines.
		return location.getRawStartOffset() != INVALID_OFFSET
				&& location.getRawEndOffset() != INVALID_OFFSET;
	}

	/**
	 * Delete all uniform paths from the current partition that were not
	 * written by this session.
	 */
	private void deleteNonUpdatedKeys(ExternalAnalysisSessionInfo session)
			throws StorageException {
		List<String> toDelete = new ArrayList<>();
		// Only results in this session's partition are considered, so other partitions are left
		// untouched.
		for (String path : resultIndex.getAllElementPaths(session.getPartition())) {
			if (!writtenPaths.contains(path)) {
				toDelete.add(path);
			}
		}
		resultIndex.removeElementResults(session.getPartition(), toDelete);
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	@Override
	public int getWriteCommitTimestampOffset() {
		// This must match the offset added to the scheduling timestamp in execute.
		return TIMESTAMP_OFFSET;
	}
}
