package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Matches findings with the same message that cover exactly the same content in corresponding elements (an old
 * element and the new element it became), wherever that content moved within the element.
 */
public class ExactMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/** Constructor. */
	public ExactMatchingStrategy(Map<String, TrackedElement> oldElements, Map<String, TrackedElement> newElements,
			ILogger logger) {
		super(oldElements, newElements, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		Map<String, List<TrackedFindingWithContext>> oldByKey = new HashMap<>();
		for (TrackedFindingWithContext oldFinding : oldFindingContext) {
			TrackedElement peer = oldFinding.getElement().getPeerElement();
			if (peer != null) {
				oldByKey.computeIfAbsent(createKey(peer.getUniformPath(), oldFinding), key -> new ArrayList<>())
						.add(oldFinding);
			}
		}
		Iterator<TrackedFindingWithContext> newFindings = newFindingContext.iterator();
		while (newFindings.hasNext()) {
			TrackedFindingWithContext newFinding = newFindings.next();
			List<TrackedFindingWithContext> candidates = oldByKey.get(createKey(newFinding.getUniformPath(), newFinding));
			if (candidates != null && !candidates.isEmpty()) {
				TrackedFindingWithContext oldFinding = candidates.remove(0);
				oldFindingContext.remove(oldFinding);
				newFindings.remove();
				trackingResult.add(oldFinding.getFinding(), newFinding.getFinding());
			}
		}
	}

	/** Returns the key of the given finding as located in the (new) element with the given path. */
	private static String createKey(String newUniformPath, TrackedFindingWithContext finding) {
		return newUniformPath + ":" + finding.getNormalizedMessage() + ":" + finding.getContentText();
	}
}
