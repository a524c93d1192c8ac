package org.solmerio.engine.index.base;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** An index whose entries are addressed by timestamps. */
public interface ITimestampedIndex<T> {

	/** Returns the entries between the given timestamps. */
	List<T> getEntries(long startTimestamp, long endTimestamp) throws StorageException;

	/** Returns the entries at the given timestamps. */
	List<T> getEntries(List<Long> timestamps) throws StorageException;

	/** Returns the timestamp of the newest entry (0 if there is none). */
	long getNewestTimestamp() throws StorageException;

	/** Returns the timestamp of the oldest entry ({@link Long#MAX_VALUE} if there is none). */
	long getOldestTimestamp() throws StorageException;
}
