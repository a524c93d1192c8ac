/*
 * Recomputes finding count and density metrics for the files touched by a change to the finding
 * blacklist. The setter stores the blacklist index and its delta, and process then turns the
 * delta's finding IDs into file paths through the tracked-findings-by-ID index. It gathers all
 * tracked findings on those paths from the tracked findings index and passes them, with the
 * blacklist index, to FindingsCountMetricUtils to write into the metrics index. The delta must be
 * set before process runs.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Processor that synchronizes the count and density metrics related to findings with blacklisted findings.
 */
@ASolmeRioProcessor(description = "Synchronizes the count and density metrics regarding blacklists.")
public class BlacklistAwareMetricSynchronizer extends SolmeRioProcessorBase {

	/** The finding blacklist index */
	private FindingBlacklistIndex blacklistIndex;

	/** Finding blacklist delta */
	private KeyDelta blackListDelta;

	/** Metric index */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = ""
			+ "The metric index to write the findings count to.")
	public MetricsIndex metricsIndex;

	/** Tracked findings index */
	@ASolmeRioFieldParameter(parameter = "tracked-findings", attribute = "r-index", description = ""
			+ "The tracked findings index.")
	public TrackedFindingsIndex trackedFindingsIndex;

	/** Tracked findings by ID index */
	@ASolmeRioFieldParameter(parameter = "tracked-findings-by-id", attribute = "r-index", description = ""
			+ "The tracked findings by ID index.")
	public TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** Sets the {@link FindingBlacklistIndex} and the corresponding delta */
	@ASolmeRioParameter(name = "finding-blacklist", minOccurrences = 1, maxOccurrences = 1, description = ""
			+ "Sets the FindingsBlackListIndex")
	public void setBlacklistIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the blacklist info.") FindingBlacklistIndex findingBlacklistIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the findings blacklist index.") KeyDelta findingBlackListDelta) {
		// The index is later handed to persistMetrics so metric calculation can tell which
		// findings are blacklisted.
		blacklistIndex = findingBlacklistIndex;
		blackListDelta = findingBlackListDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Deleted keys count as well as added or changed ones, because removing a finding from the
		// blacklist also changes its file's counts. For example, blacklisting A and unblacklisting
		// B gives the ID set {A, B}.
		HashSet<String> findingIds = CollectionUtils.unionSet(blackListDelta.getAddedOrChangedKeysAsStrings(),
				blackListDelta.getDeletedKeysAsStrings());
		// Findings whose ID no longer resolves to a tracked finding come back as null and are
		// dropped, so their file is not recomputed. If A lies in x.java and B in y.java, the
		// affected paths are x.java and y.java.
		List<String> affectedPaths = CollectionUtils.filterAndMap(
				trackedFindingsByIdIndex.getValues(new ArrayList<>(findingIds)), Objects::nonNull,
				finding -> finding.getLocation().getUniformPath());
		ListMap<String, TrackedFinding> uniformPathToTrackedFindings = new ListMap<>();
		// Fills the map with every tracked finding on each affected path, not only the blacklisted
		// ones, so a file's metrics are rebuilt from its complete findings.
		FindingsCountMetricUtils.createPathToFindingsMap(trackedFindingsIndex, affectedPaths,
				uniformPathToTrackedFindings);

		FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex,
				CollectionUtils.emptySet(), uniformPathToTrackedFindings);
		// The processor yields no value, and its only effect is the metrics written above.
		return null;
	}

}
