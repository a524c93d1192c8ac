package com.melnevo.index.tracking.algorithm;

import java.util.Collection;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Implementing classes represent different tracking algorithms.
 */
public interface ITrackingAlgorithm {

	/**
	 * Performs the tracking.
	 *
	 * @param oldFindings old {@link TrackedFinding}s
	 * @param newFindings new {@link TrackedFinding}s
	 */
	public PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp)
			throws SolmeRioException;

	/**
	 * Performs the tracking for the merge case.
	 *
	 * @param oldFindings     old {@link TrackedFinding}s
	 * @param newFindings     new {@link TrackedFinding}s
	 * @param branchIndex     index of the branch that was merged to obtain new findings
	 */
	public PairList<TrackedFinding, TrackedFinding> performMergeTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp, int branchIndex)
			throws SolmeRioException;
}
