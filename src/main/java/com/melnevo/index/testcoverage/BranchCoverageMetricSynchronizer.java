/*
 * Writes branch coverage metrics: for each file, the number of coverable branches and the number
 * covered by tests, stored in two partitions of the metrics index. Coverage infos are taken per
 * path, and the token element for each path is found in a map built from the configured resource
 * tree. The coverable branches are read from that element. A converter counts how many of those
 * branches the line coverage hits. The two counts are collected per path and written together
 * through storeData.
 */
package com.melnevo.index.testcoverage;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Synchronizes the branch coverage metric. */
@ASolmeRioProcessor(description = "Synchronizes the line coverage metrics.")
public class BranchCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** The block that is used by this pipeline. This is a unique identifier of this class. */
	public static final String BLOCK_NAME = BranchCoverageMetricSynchronizer.class.getName();

	/**
	 * This partition contains data about how many branches are coverable (coverable by executing a test).
	 */
	public static final String COVERABLE_BRANCHES_PARTITION = "test-coverable-branches";

	/**
	 * This partition contains data about how many branches are covered.
	 */
	public static final String COVERED_BRANCHES_PARTITION = "test-covered-branches";

	/** Token resource to search for coverable branches. */
	@ASolmeRioFieldParameter(parameter = "branch-coverage", attribute = "ref", description = "The resource to calculate the number of branches that are coverable.")
	public ITokenResource tokenElementRoot;

	/** {@inheritDoc} */
	@Override
	protected void updateCoverageMetrics(KeyDelta contentChanges, KeyDelta lineCoverageChanges,
			KeyDelta probeCoverageChanges) throws StorageException {
		// The path-to-element map is built once per run and shared by all paths.
		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate();

		PairList<String, Double> coverableBranchesData = new PairList<>();
		PairList<String, Double> coveredBranchesData = new PairList<>();

		Map<String, ITokenElement> elementByUniformPath = ResourceTraversalUtils
				.createUniformPathToElementMap(tokenElementRoot, ITokenElement.class);

		for (Pair<String, LineCoverageInfo> coverageInfoPair : coverageInfos) {
			String uniformPath = coverageInfoPair.getFirst();
			LineCoverageInfo coverageInfo = coverageInfoPair.getSecond();

			calculateBranchCoverage(uniformPath, elementByUniformPath.get(uniformPath), coverageInfo,
					coverableBranchesData, coveredBranchesData);
		}

		storeData(coverableBranchesData, coveredBranchesData);
	}

	private void calculateBranchCoverage(String uniformPath, ITokenElement tokenElement,
			LineCoverageInfo lineCoverageInfo, PairList<String, Double> coverableBranchesData,
			PairList<String, Double> coveredBranchesData) {
		// Paths without a token element in the resource get no metric at all, not zeros.
		if (tokenElement == null) {
			return;
		}

		List<CodeBranch> coverableBranchInfos = getCoverableBranchInfos(tokenElement);

		LineCoverageToBranchCoverageConverter converter = new LineCoverageToBranchCoverageConverter(lineCoverageInfo,
				coverableBranchInfos, getLogger());
		// The converter matches the line coverage against the element's branch list to count
		// covered branches.
		int coveredBranchCount = converter.calculateNumberOfCoveredBranches();

		int coverableBranchCount = coverableBranchInfos.size();

		// For paths that use the coverable-volume filter, the plain branch count is replaced by a
		// count adjusted against the line coverage.
		if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath)) {
			coverableBranchCount = BMWBranchCoverageAdjuster.calculateAdjustedCoverableBranchCount(coverableBranchInfos,
					lineCoverageInfo, getLogger());
		}

		// The covered count is never allowed to exceed the coverable count: for example, 5 covered
		// and 3 coverable logs an error and stores 5 coverable, so the ratio is capped at 100%.
		if (coveredBranchCount > coverableBranchCount) {
			getLogger().error("Branch coverage error for " + uniformPath + ": coveredBranchCount = "
					+ coveredBranchCount + " coverableBranchCount = " + coverableBranchCount);
			coverableBranchCount = coveredBranchCount;
		}

		// Counts are stored as doubles because storeData takes Double values.
		coverableBranchesData.add(uniformPath, (double) coverableBranchCount);
		coveredBranchesData.add(uniformPath, (double) coveredBranchCount);
	}

	private List<CodeBranch> getCoverableBranchInfos(ITokenElement tokenElement) {
		@SuppressWarnings("unchecked")
		List<CodeBranch> coverableBranchInfos = (List<CodeBranch>) NodeUtils.getValue(tokenElement,
				"coverable-branches", List.class, null);
		if (coverableBranchInfos == null) {
			getLogger().debug("No branch coverage info for: " + tokenElement);
			return CollectionUtils.emptyList();
		}
		return coverableBranchInfos;
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoverablePartitionName() {
		// These names are also used by the base class to remove metrics for deleted files.
		return COVERABLE_BRANCHES_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoveredPartitionName() {
		return COVERED_BRANCHES_PARTITION;
	}

}
