/*
 * Pairs leftover old and new findings that share a normalized message and whose elements
 * correspond, ignoring content. Old findings are keyed by the path of the new element they became,
 * and new findings by their own path. Within each key, both sides are sorted by content start
 * position and paired in order. Each pair goes into the tracking result and is removed from both
 * finding sets, so the sets end up holding only findings that still lack a partner.
 */
package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Last resort for findings the other strategies left unmatched: findings with the same message in corresponding
 * elements are matched in the order of their positions, as far as their numbers allow.
 */
public class ApproximateMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/** Constructor. */
	public ApproximateMatchingStrategy(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		super(oldElements, newElements, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		// Old findings whose element has no peer cannot correspond to any new element, so they are
		// left out.
		Map<String, List<TrackedFindingWithContext>> oldByKey = new HashMap<>();
		for (TrackedFindingWithContext oldFinding : oldFindingContext) {
			TrackedElement peer = oldFinding.getElement().getPeerElement();
			if (peer != null) {
				oldByKey.computeIfAbsent(peer.getUniformPath() + ":" + oldFinding.getNormalizedMessage(),
						key -> new ArrayList<>()).add(oldFinding);
			}
		}
		Map<String, List<TrackedFindingWithContext>> newByKey = new HashMap<>();
		for (TrackedFindingWithContext newFinding : newFindingContext) {
			newByKey.computeIfAbsent(newFinding.getUniformPath() + ":" + newFinding.getNormalizedMessage(),
					key -> new ArrayList<>()).add(newFinding);
		}
		// Sorting both sides by start position makes the i-th old finding pair with the i-th new
		// finding.
		Comparator<TrackedFindingWithContext> byPosition = Comparator
				.comparingInt(TrackedFindingWithContext::getContentStartUnitIndex);
		for (Map.Entry<String, List<TrackedFindingWithContext>> newEntry : newByKey.entrySet()) {
			List<TrackedFindingWithContext> oldFindings = oldByKey.get(newEntry.getKey());
			if (oldFindings == null) {
				continue;
			}
			List<TrackedFindingWithContext> newFindings = newEntry.getValue();
			oldFindings.sort(byPosition);
			newFindings.sort(byPosition);
			// Example: three old and two new findings under one key pair up as the first two; the
			// third old one stays unmatched.
			for (int i = 0; i < Math.min(oldFindings.size(), newFindings.size()); i++) {
				oldFindingContext.remove(oldFindings.get(i));
				newFindingContext.remove(newFindings.get(i));
				trackingResult.add(oldFindings.get(i).getFinding(), newFindings.get(i).getFinding());
			}
		}
	}
}
