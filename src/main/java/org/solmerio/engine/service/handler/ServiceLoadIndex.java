package org.solmerio.engine.service.handler;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The number of service calls per minute: the key is the start of the minute
 * (milliseconds, zero padded so keys sort by time), the value the count.
 */
@AIndex(name = ServiceLoadIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class ServiceLoadIndex extends LongIndex implements IGlobalIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "service-load";

	/** Milliseconds per minute. */
	private static final long MINUTE_MILLIS = 60_000;

	/** Constructor */
	public ServiceLoadIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the minute containing the timestamp. */
	private static String toKey(long timestamp) {
		return String.format("%020d", timestamp - timestamp % MINUTE_MILLIS);
	}

	/** Counts a service call at the given time. */
	public synchronized void recordServiceCall(long timestamp) throws StorageException {
		String key = toKey(timestamp);
		Long count = getValue(key);
		if (count == null) {
			count = 0L;
		}
		setValue(key, count + 1);
	}

	/** Returns the number of service calls since the given time (at minute granularity). */
	public long countServiceCallsSince(long timestamp) throws StorageException {
		String firstKey = toKey(timestamp);
		PairList<String, Long> entries = getAllEntries();
		long count = 0;
		for (int i = 0; i < entries.size(); i++) {
			if (entries.getFirst(i).compareTo(firstKey) >= 0) {
				count += entries.getSecond(i);
			}
		}
		return count;
	}
}
