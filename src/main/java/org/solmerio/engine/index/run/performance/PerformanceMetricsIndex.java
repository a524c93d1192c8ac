package org.solmerio.engine.index.run.performance;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Counts the revisions whose analysis the scheduler saw completed, per hour. */
@AIndex(name = "performance-metrics")
public class PerformanceMetricsIndex extends SerializationBasedValueIndexBase<Long>
		implements IGlobalIndex {

	/** Milliseconds of an hour. */
	private static final long HOUR_MILLIS = 60 * 60 * 1000L;

	/** Constructor. */
	public PerformanceMetricsIndex(IStore store) {
		super(store);
	}

	/** Counts a completed revision in the current hour. */
	public synchronized void reportCompletedRevision() throws StorageException {
		String key = Long.toString(System.currentTimeMillis() / HOUR_MILLIS * HOUR_MILLIS);
		Long count = getValue(key);
		setValue(key, count == null ? 1L : count + 1);
	}
}
