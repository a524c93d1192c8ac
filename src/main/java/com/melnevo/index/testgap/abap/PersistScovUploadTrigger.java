/*
 * Turns a stored SCOV upload into test-gap line coverage and, when enabled, method usage counts.
 * execute must run openIndexes first, because every index field is assigned there. It reads the
 * upload info stored for the scheduling commit and maps each feature to a set of method locations.
 * The union of those sets is written as line coverage into a committed external analysis session,
 * and a job that integrates it is scheduled. If usage tracking is on, per-feature count deltas are
 * summed per method and added to the usage count index, after method moves since the last count
 * update have been applied. The upload is marked completed last.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TestGapLineCoverageUtils;
import com.melnevo.index.usage.MethodUsageCountIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Trigger that persists a Scov analysis report.
 *
 * Therefore, this trigger converts the list of executed ABAP test features into line coverage information and stores
 * them as an external session upload.
 */
public class PersistScovUploadTrigger extends PrivilegedTriggerBase {
	/**
	 * Returned by getLastUsageCountUpdate when the usage count store has no commit on the branch.
	 */
	private static final int INVALID_TIMESTAMP = -1;

	/**
	 * Assigned in openIndexes; these fields stay null until execute has called it.
	 */
	private ExternalAnalysisImportSessionIndex sessionIndex;
	private TemporaryScovUploadInfoIndex uploadInfoIndex;
	private AbapScovMethodMappingIndex mappingIndex;
	private TokenElementIndex contentIndex;

	/** project storage system access */
	private SchemaAwareStorageSystem projectStorageSystem;

	/** Main method */
	@Override
	public void execute() throws StorageException {
		// This commit keys the upload info and sets the branch and timestamp at which the mapping
		// and content indexes are read.
		CommitDescriptor scovUploadCommit = jobDescriptor.getSchedulingCommit();
		openIndexes(scovUploadCommit);
		ScovUploadInfo uploadInfo = uploadInfoIndex.getUploadInfo(scovUploadCommit);

		List<String> features = uploadInfo.getFeatures();
		// One set per feature, in the same order as features; mapFeatureDeltasToMethodDeltas
		// relies on this index alignment.
		List<Set<MethodLocation>> methodSets = mappingIndex.getMappings(features);
		// A method reached by several features appears once, so its lines are covered once.
		Set<MethodLocation> methodLocations = CollectionUtils.unionSetAll(methodSets);

		createLineCoverage(scovUploadCommit, uploadInfo, methodLocations);
		updateUsageCounts(scovUploadCommit, features, methodSets, methodLocations);

		// Runs only after coverage and usage counts succeed; if either throws, the upload stays
		// uncompleted.
		uploadInfoIndex.setCompleted(scovUploadCommit);
	}

	private void updateUsageCounts(CommitDescriptor scovUploadCommit, List<String> features,
			List<Set<MethodLocation>> methodSets, Set<MethodLocation> methodLocations) throws StorageException {
		if (!isUsageAnalysisEnabled()) {
			return;
		}

		Map<String, Long> featureDeltas = uploadInfoIndex.getCountDeltas(scovUploadCommit);
		// A null delta map is treated as a newer upload having taken over, so counts are skipped
		// while the coverage written earlier remains.
		if (featureDeltas == null) {
			getLogger().error(String.format("Cannot process ABAP usage counts for commit '%s', because "
							+ "a newer upload already exists. Execution counts will still be "
							+ "correct for most methods, because SCOV reports aggregated execution "
							+ "counts unless a method changes. Hence, only changed methods will have false "
							+ "execution counts. To get accurate results, upload coverage reports in the correct order. ",
					scovUploadCommit));
			return;
		}

		Map<MethodLocation, Long> methodDeltas = mapFeatureDeltasToMethodDeltas(featureDeltas,
				features, methodSets, getLogger());

		long lastUsageCountTimestamp = getLastUsageCountUpdate(scovUploadCommit.getBranchName());
		// Reads the head but writes at the upload's timestamp.
		MethodUsageCountIndex usageCountIndex = projectStorageSystem.openProjectIndex(MethodUsageCountIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(scovUploadCommit.getBranchName(),
						scovUploadCommit.getTimestamp()));

		// With no earlier usage count write there are no stored keys to translate, so no moves are
		// applied.
		if (lastUsageCountTimestamp != INVALID_TIMESTAMP) {
			// Check that we did not miss updates reported by the last upload
			CCSMAssert.isTrue(lastUsageCountTimestamp < scovUploadCommit.getTimestamp(),
					String.format("Cannot process ABAP usage counts for commit '%s', because "
							+ "a newer upload already exists. Execution counts will still be "
							+ "correct for most methods, because SCOV reports aggregated execution "
							+ "counts unless a method changes. Hence, only changed methods will have false "
							+ "execution counts. To get accurate results, upload coverage reports in the correct order. ",
							scovUploadCommit));
			MethodKeyTranslator translator = new MethodKeyTranslator(projectStorageSystem, getLogger());
			// Moves between the last count write (exclusive) and this upload (inclusive) are
			// handed to the index before any new delta is added.
			usageCountIndex.applyMethodMoves(
					translator.getMovesSince(scovUploadCommit.getTimestamp(), lastUsageCountTimestamp));
		}

		// Every location in the union has an entry, because mapFeatureDeltasToMethodDeltas merges
		// each location of each set.
		for (MethodLocation newId : methodLocations) {
			usageCountIndex.addUsageCountDelta(newId, methodDeltas.get(newId));
		}
	}

	private long getLastUsageCountUpdate(String branch) throws StorageException {
		List<ParentedCommitDescriptor> commits = HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				projectStorageSystem.openStoreChecked("method-usage-count", MethodUsageCountIndex.class,
						projectStorageSystem, true, null),
				branch);
		// The latest timestamp of any commit in the raw usage count store on the branch, or
		// INVALID_TIMESTAMP when there is none.
		return commits.stream().mapToLong(CommitDescriptor::getTimestamp).max().orElse(INVALID_TIMESTAMP);
	}

	private void createLineCoverage(CommitDescriptor commit, ScovUploadInfo uploadInfo,
			Set<MethodLocation> methodLocations) throws StorageException {
		// Write line coverage into a new upload
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(
				ExternalUploadUtils.resolveNormalToArtificialBranchName(commit, getDefaultBranchName()),
				uploadInfo.getUsername(), uploadInfo.getMessage(), uploadInfo.getPartition(), false);
		// Coverage is stamped with the session's artificial commit time, not with the upload
		// commit time.
		ExternalAnalysisImportInfos infos = buildImportInfos(methodLocations, session.getArtificialCommit().getTimestamp());
		sessionIndex.insertImportInfos(session.getSessionId(), infos);
		// The session is marked committed and stored only after its import infos are inserted.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// Trigger 'Integrate Imported Analysis Results' from Melnevo to create coverage
		JobDescriptor integrationJob = new JobDescriptor(jobDescriptor.getProjectName(),
				IntegrateImportedAnalysisResultsTrigger.class, commit);
		IndexUtils.getGlobalPartition(rootStorageSystemProvider).openGlobalIndex(WorkerIndex.class, null)
				.getExternalSchedulingAccess().scheduleExternalJob(integrationJob);
	}

	/**
	 * Sums each feature's delta into every method it maps to; e.g. features [A, B] with deltas A=3
	 * and B=5 and sets {m1} and {m1, m2} give m1=8 and m2=5. Expects featureDeltas to hold every
	 * feature.
	 */
	static Map<MethodLocation, Long> mapFeatureDeltasToMethodDeltas(Map<String, Long> featureDeltas,
			List<String> features, List<Set<MethodLocation>> methodSets, ILogger logger) {
		List<String> unmappedFeatures = new ArrayList<>();
		Map<MethodLocation, Long> methodDeltas = new HashMap<>();
		for (int i = 0; i < features.size(); i++) {
			long featureDelta = featureDeltas.get(features.get(i));
			Set<MethodLocation> methodLocations = methodSets.get(i);
			// Features with an empty set add nothing and are only reported in one warning after
			// the loop.
			if (methodLocations.isEmpty()) {
				unmappedFeatures.add(features.get(i));
			}
			for (MethodLocation location : methodLocations) {
				methodDeltas.merge(location, featureDelta, Long::sum);
			}
		}
		if (!unmappedFeatures.isEmpty()) {
			logger.warn("Could not map the following SCOV IDs to methods in the code: " + unmappedFeatures);
		}
		return methodDeltas;
	}

	private ExternalAnalysisImportInfos buildImportInfos(Set<MethodLocation> methodLocations, long timestamp) throws StorageException {
		// Grouping by path builds one line coverage info per file, from all of its covered
		// methods.
		Map<String, List<MethodLocation>> locationsByUniformPath = methodLocations.stream()
				.collect(Collectors.groupingBy(MethodLocation::getUniformPath));
		List<ExternalAnalysisImportInfo<?>> infos =
				new ArrayList<>();
		for (String uniformPath : locationsByUniformPath.keySet()) {
			TokenElementInfo element = contentIndex.getValue(uniformPath);
			// A file without content is logged and skipped; coverage for the other files is still
			// kept.
			if (element == null) {
				getLogger().error("Could not obtain content for '" + uniformPath + "'. Coverage discarded for this file.");
				continue;
			}
			List<MethodLocation> fileMethodLocations = locationsByUniformPath.get(uniformPath);
			LineCoverageInfo coverageInfo = TestGapLineCoverageUtils
					.createLineCoverageInfo(element, timestamp, fileMethodLocations);
			infos.add(new ExternalAnalysisImportInfoLineCoverage(
					element.getUniformPath(), coverageInfo));
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	/** Open all required indices. */
	private void openIndexes(CommitDescriptor commit) throws StorageException {
		projectStorageSystem = new SchemaAwareStorageSystem(rootStorageSystemProvider
				.openStorageSystem(jobDescriptor.getProjectName()));
		HistoryAccessOption read = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());

		uploadInfoIndex = projectStorageSystem.openProjectIndex(TemporaryScovUploadInfoIndex.class, null);
		mappingIndex = projectStorageSystem.openProjectIndex(AbapScovMethodMappingIndex.class, read);
		contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content",
				read);
		sessionIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
	}

	private boolean isUsageAnalysisEnabled() throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
		// Boolean.valueOf gives false for null and for any value other than "true" (case ignored),
		// so a missing option disables tracking.
		return Boolean.valueOf(analysisProfile.getOptionValue("Enable Method Usage Tracking"));
	}
}
