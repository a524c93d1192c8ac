package org.solmerio.lib.commons.cache4j.backend;

import java.util.HashMap;
import java.util.Map;

/** How a cache keeps its values. */
public enum ECachingStrategy {

	/** All values are kept. */
	UNLIMITED;

	/** Returns a new backend map for a cache of this strategy (the size is not limited). */
	public <K, V> Map<K, V> getBackend(int maxSize) {
		return new HashMap<>();
	}
}
