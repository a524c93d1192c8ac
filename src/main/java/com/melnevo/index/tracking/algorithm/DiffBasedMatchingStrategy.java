package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.algo.Diff.Delta;
import org.solmerio.lib.commons.cache4j.BasicCache;
import org.solmerio.lib.commons.cache4j.ICache;
import org.solmerio.lib.commons.cache4j.backend.ECachingStrategy;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IParameterizedFactory;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.FuzzyRegion;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;

/** Performs tracking with the help of computed deltas. */
public class DiffBasedMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	/** Marker for elements where the computed diff was too large to be used. */
	private static final Pair<String, Delta<TrackedUnit>> NO_DIFF = new Pair<>(null, null);

	/**
	 * Maps old element path to the new element path and the delta between both.
	 */
	private final ICache<String, Pair<String, Delta<TrackedUnit>>, NeverThrownRuntimeException> diffCache;

	public DiffBasedMatchingStrategy(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		super(oldElements, newElements, logger);
		// With no size limit, the delta for each old path is computed at most once for the life of
		// this strategy instance.
		diffCache =
				new BasicCache<>("diffCache", new DeltaCalculator(), ECachingStrategy.UNLIMITED.getBackend(0));
	}

	@Override
	public void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext,
			PairList<TrackedFinding, TrackedFinding> trackingResult) {
		ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindingsMap = new ListMap<>();
		for (TrackedFindingWithContext oldFinding : new ArrayList<>(oldFindingContext)) {
			String key = determineMessageAndPathKey(oldFinding);
			FuzzyRegion expectedNewRegion = determineNewStartAndEndRegions(oldFinding);
			// A null region means no usable diff or an empty target range. Such an old finding is
			// left for the later strategies.
			if (expectedNewRegion != null) {
				oldFindingsMap.add(key, new Pair<>(expectedNewRegion, oldFinding));
			}
		}

		Iterator<TrackedFindingWithContext> newFindingsIterator = newFindingContext.iterator();
		while (newFindingsIterator.hasNext()) {
			TrackedFindingWithContext newFinding = newFindingsIterator.next();
			// The first candidate whose region contains the new finding wins. Both findings leave
			// the shared sets, so later strategies skip them.
			for (Pair<FuzzyRegion, TrackedFindingWithContext> potentialMatch : oldFindingsMap
					.getCollectionOrElse(determineMessageAndPathKey(newFinding), Collections.emptyList())) {
				FuzzyRegion oldFindingInNewContentRegion = potentialMatch.getFirst();
				if (oldFindingContext.contains(potentialMatch.getSecond()) &&
						findingIsInRegion(newFinding, oldFindingInNewContentRegion)) {
					TrackedFindingWithContext oldFinding = potentialMatch.getSecond();
					oldFindingContext.remove(oldFinding);
					newFindingsIterator.remove();
					trackingResult.add(oldFinding.getFinding(), newFinding.getFinding());
					break;
				}
			}
		}
	}

	/** Checks that the new finding is located inside calculated region. */
	private static boolean findingIsInRegion(TrackedFindingWithContext newFinding, FuzzyRegion region) {
		Region startIndexRegion = region.getStartIndexRegion();
		Region endIndexRegion = region.getEndIndexRegion();
		int newFindingEndIndex = newFinding.getContentStartUnitIndex() + newFinding.getContentLength() - 1;
		return startIndexRegion.containsPosition(newFinding.getContentStartUnitIndex()) &&
				endIndexRegion.containsPosition(newFindingEndIndex);
	}

	/** Determines key combining a finding's message and path. */
	private static String determineMessageAndPathKey(TrackedFindingWithContext finding) {
		return finding.getNormalizedMessage() + ":" + finding.getUniformPath();
	}

	/**
	 * Finds the initially region a finding could have moved to.
	 * <p>
	 * This region has the shape of angular region indicated by "<=<" below. In the following, n is the new position and
	 * o the old off the finding start/end.
	 *
	 * <pre>
	 *    n <= o     o <= n
	 *       |      /
	 *       |     /
	 *       |    /
	 * o <= n|   |n
	 *        \  |
	 *         \ |
	 * o <= n   \| n <= o
	 * </pre>
	 *
	 * @return {@code null} if no region to search was identified.
	 */
	private FuzzyRegion determineNewStartAndEndRegions(TrackedFindingWithContext oldFinding) {
		Pair<String, Delta<TrackedUnit>> newPathAndDiff = diffCache.obtain(oldFinding.getUniformPath());
		// Null means the old element has no peer. NO_DIFF means the delta reached the size limit.
		if (newPathAndDiff == null || NO_DIFF.equals(newPathAndDiff)) {
			return null;
		}
		Delta<TrackedUnit> diff = newPathAndDiff.getSecond();
		int oldStartIndex = oldFinding.getContentStartUnitIndex();
		// -1 as our indexes are inclusive, i.e., start and end index are relevant elements
		int oldEndIndex = oldStartIndex + oldFinding.getContentLength() - 1;

		FuzzyRegion newRegion = determineNewStartAndEndRegions(diff, oldStartIndex, oldEndIndex);
		return newRegion;
	}

	/**
	 * Determine min and max indexes of possible new start and end indexes of a region/finding in a modified element.
	 * The start and end indexes are assumed to be inclusive ("real" indexes).
	 */
	/*package*/static FuzzyRegion determineNewStartAndEndRegions(Diff.Delta<?> diff, int oldStartIndex,
			int oldEndIndex) {
		// Without any delta entries, the finding stays exactly where it was. Each entry below can
		// only widen or shift these four bounds.
		int minNewStartIndex = oldStartIndex;
		int maxNewStartIndex = oldStartIndex;
		int minNewEndIndex = oldEndIndex;
		int maxNewEndIndex = oldEndIndex;

		for (int i = 0; i < diff.getSize(); i++) {
			// Example: position -3 is a removal of old index 2, and position 4 is an insertion at
			// index 3.
			int position = diff.getPosition(i);
			// positions are +1 based (avoids negative 0). However, for correctness, we want to compare
			// to 0-based positions.
			if (position < 0) {
				// removal in old
				int correctedPosition = -position - 1;

				// Example: old start 5, end 7, and a removal at index 2 shift the start to [4,4]
				// and the end to [6,6].
				if (correctedPosition < oldStartIndex) {
					// We have additional (unknown) false-positive and false-negative removals impacting the start
					// and end index
					minNewStartIndex--;
					maxNewStartIndex--;

					minNewEndIndex--;
					maxNewEndIndex--;
				} else if (correctedPosition <= oldEndIndex) {
					// the final state can now be reached by (0-1) additional removals (false-negative)
					minNewEndIndex--;
					maxNewEndIndex--;
				}
				// removal has no influence on start or end index
			} else {
				int correctedPosition = position - 1;
				// Example: old start 5, end 7, and an insertion at index 0 give start [6,6] and
				// end [8,8].
				if (correctedPosition < minNewStartIndex) {
					// We have additional (unknown) false-positive and false-negative insertions impacting the start
					// and end index
					minNewStartIndex++;
					maxNewStartIndex++;

					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewStartIndex) {
					// might have moved the beginning or the end (same start index override balance each other)
					maxNewStartIndex++;
					maxNewEndIndex++;

					if (correctedPosition <= minNewEndIndex) {
						// if it is before we removed, the same element stays at this index
						minNewEndIndex++;
					}
				} else if (correctedPosition <= minNewEndIndex) {
					// might have moved the end
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewEndIndex + 1) {
					// always inserts after the element stored here -> correctedPosition == maxNewEndIndex + 1
					maxNewEndIndex++;
				}
			}
		}

		// The end must not come before the start. Clamping both bounds keeps the region consistent
		// before it is validated.
		minNewEndIndex = Math.max(minNewEndIndex, minNewStartIndex);
		maxNewStartIndex = Math.min(maxNewStartIndex, maxNewEndIndex);

		// An empty range for the start or the end means no position fits, so there is no region to
		// search.
		if (minNewStartIndex > maxNewEndIndex || minNewEndIndex > maxNewEndIndex ||
				minNewStartIndex > maxNewStartIndex) {
			return null;
		}

		return new FuzzyRegion(minNewStartIndex, maxNewStartIndex, minNewEndIndex, maxNewEndIndex);
	}

	private final class DeltaCalculator
			implements IParameterizedFactory<Pair<String/* newUniformPath */, Delta<TrackedUnit>>, String/* oldUniformPath */, NeverThrownRuntimeException> {

		/**
		 * The limit steps 10000 to 1000 to 100, then stays at 100.
		 */
		private static final int INITIAL_MAX_DIFF_SIZE = 10000;

		/** How much to reduce the max diff size at {@link #MAX_DIFF_SIZE_HIT_LIMIT}. */
		private static final int MAX_DIFF_REDUCTION_FACTOR = 10;

		/** When to stop reducing the maximum diff size. */
		private static final int LOWEST_MAX_DIFF_SIZE = 100;

		/** After how many occurrences of maximal diff size the algorithm is adjusted. */
		private static final int MAX_DIFF_SIZE_HIT_LIMIT = 20;

		/** Maximal diff size. */
		private int maxDiffSize = INITIAL_MAX_DIFF_SIZE;

		/** Code elements for which the diff size maximum was hit. */
		private Set<String> maxDiffHitPaths = new HashSet<>();

		@Override
		public Pair<String, Delta<TrackedUnit>> create(String oldUniformPath) {
			TrackedElement oldElement = oldElements.get(oldUniformPath);
			// Old findings reach this point only if their element is in oldElements, so the old
			// element is never null here.
			TrackedElement newElement = oldElement.getPeerElement();

			if (newElement == null) {
				return null;
			}

			Delta<TrackedUnit> delta = Diff.computeDelta(oldElement.getUnits(), newElement.getUnits(), maxDiffSize);

			// A delta that reaches the limit may be cut short, so it is not trusted for locating
			// findings.
			if (delta.getSize() >= maxDiffSize) {
				// the diff got too large, do not use it
				handleMaxDiffSizeHit(newElement);
				return NO_DIFF;
			}

			return new Pair<>(newElement.getUniformPath(), delta);
		}

		/**
		 * Handles too large diffs. This will update the maximal diff computation size if this happens often.
		 */
		private void handleMaxDiffSizeHit(TrackedElement element) {
			if (maxDiffSize <= LOWEST_MAX_DIFF_SIZE) {
				// we already are at minimal diff computation size, nothing to do here
				return;
			}

			// Counting distinct paths means one element hit many times counts once. The set is
			// cleared after each reduction, so the next 20 count from zero.
			maxDiffHitPaths.add(element.getUniformPath());
			if (maxDiffHitPaths.size() >= MAX_DIFF_SIZE_HIT_LIMIT) {
				logger.error("Maximal diff size of " + maxDiffSize + " hit too often during tracking. "
						+ "Reducing maximal diff size. Culprits (which might include generated code) are: "
						+ StringUtils.concat(maxDiffHitPaths, ", "));

				// This affects only deltas computed from now on. Deltas already in the cache are
				// kept.
				maxDiffSize = maxDiffSize / MAX_DIFF_REDUCTION_FACTOR;
				maxDiffHitPaths.clear();
			}
		}
	}

}
