package com.melnevo.index.tracking.algorithm;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class for matching strategy. */
public abstract class TrackedFindingContextMatchingStrategyBase {

	/** Mapping of old uniform path to content of that parallel element. */
	protected final Map<String, TrackedElement> oldElements;

	/** Mapping of uniform path to content of that element. */
	protected final Map<String, TrackedElement> newElements;
	protected final ILogger logger;

	/**
	 * The maps are held by reference and filled by the owning algorithm after construction, so
	 * read them only inside performMatching.
	 */
	protected TrackedFindingContextMatchingStrategyBase(Map<String, TrackedElement> oldElements,
			Map<String, TrackedElement> newElements, ILogger logger) {
		this.oldElements = oldElements;
		this.newElements = newElements;
		this.logger = logger;
	}

	/**
	 * Strategies run one after another on the same sets. Whatever one strategy removes, the later
	 * strategies no longer see.
	 */
	protected abstract void performMatching(Set<TrackedFindingWithContext> oldFindingContext,
			Set<TrackedFindingWithContext> newFindingContext,
			PairList<TrackedFinding, TrackedFinding> trackingResult);
}
