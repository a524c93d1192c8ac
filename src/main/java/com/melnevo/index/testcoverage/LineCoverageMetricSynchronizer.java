package com.melnevo.index.testcoverage;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the line coverage metric: for each file the number of coverable lines and the number of covered
 * (fully or partially) lines, merged over all partitions and corrected to the file's statements.
 */
@ASolmeRioProcessor(description = "Synchronizes the line coverage metrics.")
public class LineCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Partition of the number of coverable lines. */
	public static final String COVERABLE_LINES_PARTITION = "test-coverable-lines";

	/** Partition of the number of covered lines. */
	public static final String COVERED_LINES_PARTITION = "test-covered-lines";

	/** {@inheritDoc} */
	@Override
	protected void updateCoverageMetrics(KeyDelta contentChanges, KeyDelta lineCoverageChanges,
			KeyDelta probeCoverageChanges) throws SolmeRioException {
		PairList<String, Double> coverableLines = new PairList<>();
		PairList<String, Double> coveredLines = new PairList<>();
		for (Pair<String, LineCoverageInfo> coverage : getLineCoverageInfosToUpdate()) {
			LineCoverageInfo info = coverage.getSecond();
			coverableLines.add(coverage.getFirst(), (double) info.getAllCoverableLines().size());
			coveredLines.add(coverage.getFirst(),
					(double) (info.getFullyCoveredLines().size() + info.getPartiallyCoveredLines().size()));
		}
		storeData(coverableLines, coveredLines);
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_LINES_PARTITION;
	}

	/** {@inheritDoc} */
	@Override
	protected String getCoveredPartitionName() {
		return COVERED_LINES_PARTITION;
	}
}
