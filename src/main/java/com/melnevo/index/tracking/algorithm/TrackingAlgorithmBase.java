package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the tracking algorithms: findings can only be tracked to findings of the same findings partition
 * (the same analysis) with the same kind of location, so the findings are clustered by both and each pair of
 * clusters is tracked by the method for its kind of location.
 */
public abstract class TrackingAlgorithmBase implements ITrackingAlgorithm {

	/** {@inheritDoc} */
	@Override
	public PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp) throws SolmeRioException {
		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();
		Map<String, List<TrackedFinding>> oldClusters = cluster(oldFindings);
		for (Map.Entry<String, List<TrackedFinding>> newCluster : cluster(newFindings).entrySet()) {
			List<TrackedFinding> oldCluster = oldClusters.get(newCluster.getKey());
			if (oldCluster == null) {
				continue;
			}
			ElementLocation location = newCluster.getValue().get(0).getLocation();
			if (location instanceof TextRegionLocation) {
				performClusteredTrackingForTextRegionLocation(oldCluster, newCluster.getValue(), newTimestamp,
						trackingResult);
			} else if (location instanceof QualifiedNameLocation) {
				performClusteredTrackingForQualifiedNameLocation(oldCluster, newCluster.getValue(), newTimestamp,
						trackingResult);
			} else {
				performClusteredTrackingForElementLocation(oldCluster, newCluster.getValue(), newTimestamp,
						trackingResult);
			}
		}
		return trackingResult;
	}

	/** Groups the findings by findings partition and kind of location. */
	private static Map<String, List<TrackedFinding>> cluster(Collection<TrackedFinding> findings) {
		Map<String, List<TrackedFinding>> clusters = new LinkedHashMap<>();
		for (TrackedFinding finding : findings) {
			String key = finding.getFindingIndexPartition() + "#" + getLocationKind(finding.getLocation());
			clusters.computeIfAbsent(key, k -> new ArrayList<>()).add(finding);
		}
		return clusters;
	}

	/** Returns the kind of the given location. */
	private static String getLocationKind(ElementLocation location) {
		if (location instanceof TextRegionLocation) {
			return "region";
		}
		if (location instanceof QualifiedNameLocation) {
			return "qualified-name";
		}
		return "element";
	}

	/** Tracks findings located at whole elements (files). */
	protected abstract void performClusteredTrackingForElementLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult);

	/** Tracks findings located by qualified names. */
	protected abstract void performClusteredTrackingForQualifiedNameLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult);

	/** Tracks findings located at text regions. */
	protected abstract void performClusteredTrackingForTextRegionLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult);
}
