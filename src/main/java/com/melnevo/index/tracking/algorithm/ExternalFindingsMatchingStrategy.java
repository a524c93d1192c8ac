package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Matches findings of external tools, which are located by lines only (without offsets): findings with the same
 * message match if the content of their lines in corresponding elements is the same.
 */
public class ExternalFindingsMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/** Constructor. */
	public ExternalFindingsMatchingStrategy(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		super(oldElements, newElements, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext, PairList<TrackedFinding, TrackedFinding> trackingResult) {
		Map<String, List<TrackedFindingWithContext>> oldByKey = new HashMap<>();
		for (TrackedFindingWithContext oldFinding : oldFindingContext) {
			TrackedElement peer = oldFinding.getElement().getPeerElement();
			if (peer != null && isLineBased(oldFinding)) {
				oldByKey.computeIfAbsent(createKey(peer.getUniformPath(), oldFinding), key -> new ArrayList<>())
						.add(oldFinding);
			}
		}
		Iterator<TrackedFindingWithContext> newFindings = newFindingContext.iterator();
		while (newFindings.hasNext()) {
			TrackedFindingWithContext newFinding = newFindings.next();
			if (!isLineBased(newFinding)) {
				continue;
			}
			List<TrackedFindingWithContext> candidates = oldByKey.get(createKey(newFinding.getUniformPath(), newFinding));
			if (candidates != null && !candidates.isEmpty()) {
				TrackedFindingWithContext oldFinding = candidates.remove(0);
				oldFindingContext.remove(oldFinding);
				newFindings.remove();
				trackingResult.add(oldFinding.getFinding(), newFinding.getFinding());
			}
		}
	}

	/** Returns whether the finding is located by lines only. */
	private static boolean isLineBased(TrackedFindingWithContext finding) {
		return ((TextRegionLocation) finding.getFinding().getLocation()).getRawStartOffset() < 0;
	}

	/** Returns the key of the finding as located in the (new) element with the given path: message and line content. */
	private static String createKey(String newUniformPath, TrackedFindingWithContext finding) {
		TextRegionLocation location = (TextRegionLocation) finding.getFinding().getLocation();
		List<TrackedUnit> lineUnits = new ArrayList<>();
		for (TrackedUnit unit : finding.getElement().getUnits()) {
			if (unit.getLine() >= location.getRawStartLine() && unit.getLine() <= location.getRawEndLine()) {
				lineUnits.add(unit);
			}
		}
		return newUniformPath + ":" + finding.getNormalizedMessage() + ":" + TrackedUnitUtils.toText(lineUnits);
	}
}
