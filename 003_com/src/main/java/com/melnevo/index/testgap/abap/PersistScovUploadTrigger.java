/*
 * Runs as a background job for one scheduling commit and turns a stored SCOV upload into line
 * coverage and method usage counts. execute reads the upload info, maps each SCOV feature to a
 * method ID through the mapping index, then feeds the same parallel feature and method ID lists to
 * both steps before marking the upload completed. Coverage is written as an external analysis
 * session whose integration is scheduled as a separate job. Usage counts are applied as deltas,
 * first moving the counts stored at the last update onto method IDs that were renamed or moved
 * since then.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.TestGapLineCoverageUtils;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ExternalUploadServiceBase;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A trigger that processes the raw SCOV reports stored in a temporary store by
 *
 * <ul>
 * <li>generating external analysis results with line coverage for the mapped methods and
 * <li>storing method usage counts.
 * </ul>
 */
public class PersistScovUploadTrigger extends PrivilegedTriggerBase {

	/**
	 * Sentinel from getLastUsageCountUpdate meaning no usage count has been written on the branch
	 * yet.
	 */
	private static final int INVALID_TIMESTAMP = -1;

	private ExternalAnalysisImportSessionIndex sessionIndex;

	private TemporaryScovUploadInfoIndex uploadInfoIndex;

	private AbapScovMethodMappingIndex mappingIndex;

	private TokenElementIndex contentIndex;

	private SchemaAwareStorageSystem projectStorageSystem;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		openIndexes(commit.getBranchName());

		ScovUploadInfo uploadInfo = uploadInfoIndex.getUploadInfo(commit);
		List<String> features = uploadInfo.getFeatures();
		// methodIds is parallel to features; entry i is null when feature i has no mapped method.
		List<String> methodIds = mappingIndex.getValues(features);

		// Coverage is created before the usage count step, so it is kept even when that step
		// returns early.
		createLineCoverage(commit, uploadInfo, methodIds);
		updateUsageCounts(commit, features, methodIds);

		// Runs only after both steps finish without an exception.
		uploadInfoIndex.setCompleted(commit);
	}

	private void updateUsageCounts(CommitDescriptor commit, List<String> features, List<String> methodIds)
			throws StorageException {
		Map<String, Long> featureDeltas = uploadInfoIndex.getCountDeltas(commit);
		// A null delta map is the case reported below as a newer upload already existing; counts
		// are skipped, but the upload is still marked completed.
		if (featureDeltas == null) {
			getLogger().error(String.format(
					"Cannot process ABAP usage counts for commit '%s', because a newer upload already exists. " +
							"Execution counts will still be correct for most methods, because SCOV reports " +
							"aggregated execution counts unless a method changes. Hence, only changed methods will " +
							"have false execution counts. To get accurate results, upload coverage reports in the " +
							"correct order. ", commit));
			return;
		}
		// Sums the deltas of every feature mapped to the same method.
		Map<String, Long> methodDeltas = mapFeatureDeltasToMethodDeltas(featureDeltas, features, methodIds);
		// Each method gets its summed delta exactly once
		methodIds = CollectionUtils.filterNullEntries(methodIds).stream().distinct().collect(Collectors.toList());
		// Finds the newest write to the usage counts on this branch, before the write below adds
		// this commit.
		long lastUsageCountTimestamp = getLastUsageCountUpdate(commit.getBranchName());
		// Reads the latest counts and writes them at this commit's timestamp.
		MethodUsageCountIndex usageCountIndex = projectStorageSystem.openIndex("method-usage-count",
				MethodUsageCountIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
						commit.getTimestamp()));

		// Counts written so far use method IDs valid at the last update, so they are moved onto
		// the IDs valid at this commit before the new deltas are added; otherwise a moved method
		// would split its count between two keys.
		if (lastUsageCountTimestamp != INVALID_TIMESTAMP) {
			CCSMAssert.isTrue(lastUsageCountTimestamp < commit.getTimestamp(), String.format(
					"Cannot process ABAP usage counts for commit '%s', because a newer upload already exists. " +
							"Execution counts will still be correct for most methods, because SCOV reports " +
							"aggregated execution counts unless a method changes. Hence, only changed methods will " +
							"have false execution counts. To get accurate results, upload coverage reports in the " +
							"correct order. ", commit));

			MethodKeyTranslator translator = new MethodKeyTranslator(projectStorageSystem, getLogger());
			usageCountIndex.applyMethodMoves(
					translator.getMovesSince(commit.getTimestamp(), lastUsageCountTimestamp));
		}

		// Each distinct non-null method ID gets the sum of its features' deltas.
		for (int i = 0; i < methodIds.size(); ++i) {
			String newId = methodIds.get(i);
			usageCountIndex.addUsageCountDelta(newId, methodDeltas.get(newId));
		}
	}

	private long getLastUsageCountUpdate(String branch) throws StorageException {
		List<ParentedCommitDescriptor> commits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				projectStorageSystem.openStoreChecked("method-usage-count", MethodUsageCountIndex.class,
						projectStorageSystem, true, null));
		// Returns the latest branch commit holding usage counts, or INVALID_TIMESTAMP if there is
		// none.
		return commits.stream()
				.filter(commit -> commit.getBranchName().equals(branch))
				.mapToLong(CommitDescriptor::getTimestamp).max().orElse(INVALID_TIMESTAMP);
	}

	private void createLineCoverage(CommitDescriptor commit, ScovUploadInfo uploadInfo, List<String> methodIds)
			throws StorageException {
		// The session is created for the artificial branch name resolved from the commit and the
		// default branch, with the uploader's name, message and partition.
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(
				ExternalUploadServiceBase.resolveNormalToArtificialBranchName(commit, getDefaultBranchName()),
				uploadInfo.getUsername(), uploadInfo.getMessage(),
				uploadInfo.getPartition(),
				true);
		// Coverage is stamped with the session's artificial commit time, not the scheduling commit
		// time.
		ExternalAnalysisImportInfos infos = buildImportInfos(methodIds, session.getArtificialCommit().getTimestamp());
		sessionIndex.insertImportInfos(session.getSessionId(), infos);
		// The session is marked committed and stored before the integration job is scheduled, so
		// that job finds the finished session.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// Integration runs as a separate job, scheduled through the worker index of the global
		// partition.
		JobDescriptor integrationJob = new JobDescriptor(jobDescriptor.getProjectName(),
				IntegrateImportedAnalysisResultsTrigger.class, commit);
		IndexUtils.getGlobalPartition(rootStorageSystem).<WorkerIndex>openIndex("worker", WorkerIndex.class, null)
				.scheduleExternalJob(integrationJob);
	}

	private Map<String, Long> mapFeatureDeltasToMethodDeltas(Map<String, Long> featureDeltas, List<String> features,
															 List<String> methodIds) {
		List<String> unmappedFeatures = new ArrayList<>();
		Map<String, Long> methodDeltas = new HashMap<>();

		// Walks features and methodIds in parallel. Every mapped feature is expected to have an
		// entry in featureDeltas, since the value is unboxed to long. Example: features A, B, C
		// mapped to m1, m1, null with deltas 3, 4, 5 give m1 = 7, and C is logged as unmapped.
		for (int i = 0; i < features.size(); ++i) {
			String methodId = methodIds.get(i);
			if (methodId == null) {
				unmappedFeatures.add(features.get(i));
			} else {
				long featureDelta = featureDeltas.get(features.get(i));
				methodDeltas.merge(methodId, featureDelta, Long::sum);
			}
		}

		if (!unmappedFeatures.isEmpty()) {
			getLogger().warn("Could not map the following SCOV IDs to methods in the code: " + unmappedFeatures);
		}
		return methodDeltas;
	}

	private ExternalAnalysisImportInfos buildImportInfos(List<String> methodIds, long timestamp)
			throws StorageException {
		// Duplicate and null IDs are dropped, and the rest are grouped by the file their key
		// names, giving one coverage entry per file.
		Map<String, List<String>> keysByUniformPath = methodIds.stream()
				.distinct().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(MethodInfoIndex::getUniformPath));
		List<ExternalAnalysisImportInfo> infos = new ArrayList<>();
		for (String uniformPath : keysByUniformPath.keySet()) {
			TokenElementInfo element = contentIndex.getValue(uniformPath);
			// Without the file content no line coverage can be built, so that file's methods get
			// no coverage.
			if (element == null) {
				getLogger().error(
						"Could not obtain content for '" + uniformPath + "'. Coverage discarded for this file.");
				continue;
			}
			List<String> fileMethodIds = keysByUniformPath.get(uniformPath);
			// The region of each method key marks its lines as covered within the file's content.
			LineCoverageInfo coverageInfo = TestGapLineCoverageUtils.createLineCoverageInfo(element, timestamp,
					MethodInfoIndex::getRegion, fileMethodIds);
			infos.add(
					ExternalAnalysisImportInfo.createInfoForCoverage(element.getUniformPath(),
							coverageInfo));
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	private void openIndexes(String branchName) throws StorageException {
		// Wraps the project's own partition; every index below is opened from it.
		projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystem.getPartition(jobDescriptor.getProjectName()));
		// The mapping and content indexes are read at the branch head, while the upload info and
		// session indexes are opened without a history option.
		HistoryAccessOption read = HistoryAccessOption.readHead(branchName);
		uploadInfoIndex = projectStorageSystem.openIndex("scov-upload-infos", TemporaryScovUploadInfoIndex.class,
				null);
		mappingIndex = projectStorageSystem.<AbapScovMethodMappingIndex>openIndex(
				"abap-method-mappings", AbapScovMethodMappingIndex.class, read);
		contentIndex = projectStorageSystem.openIndex("content", TokenElementIndex.class, read);
		sessionIndex = projectStorageSystem.openIndex("external-analysis-session",
				ExternalAnalysisImportSessionIndex.class, null);
	}
}
