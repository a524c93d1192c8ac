package org.solmerio.engine.service.timestamped;

import java.util.List;

import org.solmerio.engine.index.base.ITimestampedIndex;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface representing operations that can be performed by a wrapper for one
 * log index per project or a wrapper collecting over multiple logs of the same
 * type.
 */
public interface ILogIndexWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends ITimestampedIndex<SHORT_LOG_ENTRY> {

	/** {@inheritDoc} */
	@Override
	long getOldestTimestamp() throws StorageException;

	/** {@inheritDoc} */
	@Override
	long getNewestTimestamp() throws StorageException;

	/**
	 * Get log details in given timestamp range.
	 */
	List<SHORT_LOG_ENTRY> getEntries(long startTimestamp, long endTimestamp)
			throws StorageException;

	/** Gets entries for given timestamps */
	@Override
	List<SHORT_LOG_ENTRY> getEntries(List<Long> timestamps)
			throws StorageException;

	/** Get detailed log entry for given timestamp. */
	DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException;

	/**
	 * Deletes all stored logs.
	 */
	void deleteAllEntries() throws StorageException;

	/**
	 * Returns a list of all {@link LogIndexBase} instances maintained in this
	 * wrapper.
	 */
	List<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllIndexes();
}
