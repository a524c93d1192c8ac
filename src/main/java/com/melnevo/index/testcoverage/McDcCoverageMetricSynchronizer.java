package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the MC/DC coverage metric. We compute the metric according to the
 * CTC++ tool.
 */
@ASolmeRioProcessor(description = "Synchronizes the MC/DC coverage metric. We compute the metric according to the"
		+ " CTC++ tool.")
public class McDcCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Name of the partition holding the coverable items. */
	public static final String COVERABLE_PARTITION = "test-coverable-mcdc";

	/** Name of the partition holding the covered items. */
	public static final String COVERED_PARTITION = "test-covered-mcdc";

	/** Error message. */
	private static final String MULTIPLE_PARTITIONS_ERROR = "Obtained MC/DC coverage from different partitions for the same files which is not supported. Only used value from one partition. Affected paths: ";

	/** {@inheritDoc} */
	@Override
	protected void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta, KeyDelta probeCoverageDelta)
			throws SolmeRioException {
		PairList<String, Double> coveredMcDcData = new PairList<>();
		PairList<String, Double> coverableMcDcData = new PairList<>();

		// Copied into a list so that index i refers to the same path here and in the element infos
		// fetched by position below.
		List<String> uniformPathsToUpdate = new ArrayList<>(getUniformPathsToUpdate(probeCoverageDelta));
		Map<String, ProbeCoverageInfo> coverageInfosByPath = getCoverageInfosByPath(uniformPathsToUpdate);
		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPathsToUpdate);

		for (int i = 0; i < uniformPathsToUpdate.size(); i++) {
			String uniformPath = uniformPathsToUpdate.get(i);
			ProbeCoverageInfo coverageInfo = coverageInfosByPath.get(uniformPathsToUpdate.get(i));
			TokenElementInfo elementInfo = elementInfos.get(i);
			// A path with neither coverage nor content gets no entry in either list.
			if (coverageInfo == null) {
				// if we have no coverage for the path, we check whether there
				// are any coverable items. If we have content for the path, we
				// do this locally.
				if (elementInfo != null) {
					// Without coverage data, the coverable count comes from parsing the content,
					// and the covered count is 0. A file with 5 probes then reports 0 of 5.
					coverableMcDcData.add(uniformPath,
							(double) new McDcCoverableAnalyzer().analyze(elementInfo).getCoverableCount());
					coveredMcDcData.add(uniformPath, 0.0);
				}
			} else {
				coverableMcDcData.add(uniformPath, (double) coverageInfo.getCoverableCount());
				coveredMcDcData.add(uniformPath, (double) coverageInfo.getCoveredCount());
			}
		}

		// Both lists hold the same paths in the same order.
		storeData(coverableMcDcData, coveredMcDcData);
	}

	/** Returns map from uniform paths to their coverage. */
	private Map<String, ProbeCoverageInfo> getCoverageInfosByPath(List<String> uniformPathsToUpdate)
			throws StorageException {

		Set<String> seenPaths = new HashSet<>();
		Set<String> uniformPathsWithMultiplePartitions = new HashSet<>();
		Map<String, ProbeCoverageInfo> coverageInfosByPath = new HashMap<>();

		// obtain coverage from all available partitions.
		Map<String, Map<String, ProbeCoverageInfo>> partitionsToPathsAndCoverage = probeCoverageIndex
				.getCoverageInfos(externalAnalysisPartitionIndex.getPartitions(), uniformPathsToUpdate);

		// Note: we add the values per path from the first partition we see them
		// for and issue an error if we see a path for another partition later.
		for (String partition : partitionsToPathsAndCoverage.keySet()) {
			for (String anUniformPathsToUpdate : uniformPathsToUpdate) {
				ProbeCoverageInfo coverageInfo = partitionsToPathsAndCoverage.get(partition)
						.get(anUniformPathsToUpdate);

				// A partition with no data for a path does not make that path a conflict.
				if (coverageInfo == null) {
					continue;
				}

				if (seenPaths.add(anUniformPathsToUpdate)) {
					coverageInfosByPath.put(anUniformPathsToUpdate, coverageInfo);
				} else {
					// The value from this later partition is ignored. The path is only recorded
					// for the error message.
					uniformPathsWithMultiplePartitions.add(anUniformPathsToUpdate);
				}
			}
		}

		// One error lists all affected paths. Processing continues with the values already chosen.
		if (!uniformPathsWithMultiplePartitions.isEmpty()) {
			getLogger().error(MULTIPLE_PARTITIONS_ERROR + uniformPathsWithMultiplePartitions);
		}

		return coverageInfosByPath;
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoveredPartitionName() {
		return COVERED_PARTITION;
	}

}
