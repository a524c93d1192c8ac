/*
 * Presents a list of log indexes of one type as a single timestamped index. Range and timestamp
 * queries ask each delegate for entries at or above the minimum log level fixed at construction.
 * The results are concatenated and sorted, and the oldest and newest timestamps are the extremes
 * over all delegates. A detailed lookup returns the first delegate's hit, and deletion clears the
 * delegates in list order.
 */
package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.base.ITimestampedIndex;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Wrapper that collects multiple logs of the same type and offers the operations
 * defined by the {@link ILogIndexWrapper} interface. Intended as wrapper for
 * logs spanning multiple projects.
 */
public class LogIndexesWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		implements ILogIndexWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>,
		ITimestampedIndex<SHORT_LOG_ENTRY> {
	/** List of delegates to operate on */
	private final List<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> delegates;

	/** Minimum log level to query. */
	private final ELogLevel minLogLevel;

	/**
	 * Constructor.
	 */
	public LogIndexesWrapper(
			List<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes,
			ELogLevel minLogLevel) {
		// The list reference is stored rather than copied, so later changes the caller makes to it
		// are seen by every query and by getAllIndexes.
		this.delegates = logIndexes;
		this.minLogLevel = minLogLevel;

		// Only INFO, WARN and ERROR are accepted because the level helpers below have a case only
		// for these three, and any other level throws here.
		if (!EnumSet.of(ELogLevel.INFO, ELogLevel.ERROR, ELogLevel.WARN)
				.contains(minLogLevel)) {
			throw new IllegalArgumentException(
					"Unsupported value for minimum log level");
		}
	}

	/** {@inheritDoc} */
	@Override
	public long getOldestTimestamp() throws StorageException {
		// Starting at Long.MAX_VALUE means an empty delegate list returns Long.MAX_VALUE, and for
		// delegates reporting 300 and 200 the result is 200.
		long globalOldest = Long.MAX_VALUE;
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : delegates) {
			long oldest = next.getOldestTimestamp();
			if (oldest < globalOldest) {
				globalOldest = oldest;
			}
		}
		return globalOldest;
	}

	/** {@inheritDoc} */
	@Override
	public long getNewestTimestamp() throws StorageException {

		// set to 0 (under the assumption that the timestamp of the newest
		// entry is always after 0 corresponding to January 1, 1970, 00:00:00
		// GMT).
		long globalNewest = 0;
		// With no delegates the result stays 0, and for delegates reporting 300 and 200 the result
		// is 300.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : delegates) {
			long newest = next.getNewestTimestamp();
			if (newest > globalNewest) {
				globalNewest = newest;
			}
		}

		return globalNewest;
	}

	/** {@inheritDoc} */
	@Override
	public List<SHORT_LOG_ENTRY> getEntries(long startTimestamp,
			long endTimestamp) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : delegates) {
			result.addAll(getEntries(next, minLogLevel, startTimestamp,
					endTimestamp));
		}

		// Entries from different delegates arrive one index after another, so the combined list is
		// sorted by the entries' natural ordering after all delegates are read.
		Collections.sort(result);
		return result;
	}

	/** Helper method for {@link #getEntries(long, long)} */
	private List<SHORT_LOG_ENTRY> getEntries(
			LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			ELogLevel minLogLevel, long startTimestamp, long endTimestamp)
			throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		// The cases have no break, so INFO collects info, warn and error entries, WARN collects
		// warn and error entries, and ERROR collects only error entries.
		switch (minLogLevel) {
		case INFO:
			result.addAll(index.getInfoEntries(startTimestamp, endTimestamp));
		case WARN:
			result.addAll(index.getWarnEntries(startTimestamp, endTimestamp));
		case ERROR:
			result.addAll(index.getErrorEntries(startTimestamp, endTimestamp));
		default:
			break;
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public List<SHORT_LOG_ENTRY> getEntries(List<Long> timestamps)
			throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : delegates) {
			// The merging is the same as in the range query, but each delegate is asked only for
			// the listed timestamps.
			result.addAll(getEntries(next, minLogLevel, timestamps));
		}

		Collections.sort(result);
		return result;
	}

	/** Helper method for {@link #getEntries(List)} */
	private List<SHORT_LOG_ENTRY> getEntries(
			LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			ELogLevel minLogLevel, List<Long> timestamps)
			throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		// The same cumulative fall-through as in the range helper applies here to the listed
		// timestamps.
		switch (minLogLevel) {
		case INFO:
			result.addAll(index.getInfoEntries(timestamps));
		case WARN:
			result.addAll(index.getWarnEntries(timestamps));
		case ERROR:
			result.addAll(index.getErrorEntries(timestamps));
		default:
			break;
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp)
			throws StorageException {
		// Delegates are asked in list order and the first non-null detailed log wins, and if no
		// delegate has the timestamp the method returns null.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : delegates) {
			DETAILED_LOG_ENTRY detailedLog = next
					.getDetailedLog(timestamp);
			if (detailedLog != null) {
				return detailedLog;
			}
		}

		return null;
	}

	/**
	 * Delete all entries from all the managed indices.
	 */
	@Override
	public void deleteAllEntries() throws StorageException {
		// Delegates are cleared one after another, and a StorageException from one of them ends
		// the loop before the later delegates are cleared.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : delegates) {
			next.clearAll();
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllIndexes() {
		return delegates;
	}

}
