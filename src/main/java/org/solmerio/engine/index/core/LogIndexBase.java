package org.solmerio.engine.index.core;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.base.ITimestampedIndex;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of the log indexes. Each log consists of a short entry (timestamp, warning and error
 * count) and an optional detailed entry (the logging events). Short entries are kept apart by
 * their level (error if it has errors, warn if it has warnings, else info), so that entries of a
 * minimal level can be read without reading the others. All keys are a one-letter prefix and the
 * timestamp as 8 bytes (big endian).
 */
public abstract class LogIndexBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends IndexBase implements ITimestampedIndex<SHORT_LOG_ENTRY> {

	/** Prefix of the short entries with errors. */
	private static final byte ERROR_PREFIX = 'E';

	/** Prefix of the short entries with warnings but no errors. */
	private static final byte WARN_PREFIX = 'W';

	/** Prefix of the short entries without warnings and errors. */
	private static final byte INFO_PREFIX = 'I';

	/** Prefix of the detailed entries. */
	private static final byte DETAILED_PREFIX = 'D';

	/** The prefixes of all short entries. */
	private static final byte[] SHORT_PREFIXES = { ERROR_PREFIX, WARN_PREFIX, INFO_PREFIX };

	/** Constructor. */
	protected LogIndexBase(IStore store) {
		super(store);
	}

	/** Creates the key of the given prefix and timestamp. */
	private static byte[] createKey(byte prefix, long timestamp) {
		return ByteBuffer.allocate(1 + Long.BYTES).put(prefix).putLong(timestamp).array();
	}

	/** Returns the timestamp of the given key. */
	private static long getTimestamp(byte[] key) {
		return ByteBuffer.wrap(key, 1, Long.BYTES).getLong();
	}

	/** Returns the prefix under which the given short entry is stored. */
	private static byte getPrefix(ShortLogEntryBase shortEntry) {
		if (shortEntry.getErrorCount() > 0) {
			return ERROR_PREFIX;
		}
		if (shortEntry.getWarningCount() > 0) {
			return WARN_PREFIX;
		}
		return INFO_PREFIX;
	}

	/** Stores a log. The detailed entry may be <code>null</code>. */
	public void insertLog(SHORT_LOG_ENTRY shortEntry, DETAILED_LOG_ENTRY detailedEntry) throws StorageException {
		long timestamp = shortEntry.getTimestamp();
		store.put(createKey(getPrefix(shortEntry), timestamp), StorageUtils.serialize(shortEntry));
		if (detailedEntry != null) {
			store.put(createKey(DETAILED_PREFIX, timestamp), StorageUtils.serialize(detailedEntry));
		}
	}

	/** Returns the detailed log for the given timestamp (or <code>null</code>). */
	@SuppressWarnings("unchecked")
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		byte[] value = store.get(createKey(DETAILED_PREFIX, timestamp));
		if (value == null) {
			return null;
		}
		return (DETAILED_LOG_ENTRY) StorageUtils.deserialize(value);
	}

	/** Returns the entries with errors between the timestamps (inclusive). */
	public List<SHORT_LOG_ENTRY> getErrorEntries(long startTimestamp, long endTimestamp) throws StorageException {
		return getEntries(ERROR_PREFIX, startTimestamp, endTimestamp);
	}

	/** Returns the entries with warnings but no errors between the timestamps (inclusive). */
	public List<SHORT_LOG_ENTRY> getWarnEntries(long startTimestamp, long endTimestamp) throws StorageException {
		return getEntries(WARN_PREFIX, startTimestamp, endTimestamp);
	}

	/** Returns the entries without warnings and errors between the timestamps (inclusive). */
	public List<SHORT_LOG_ENTRY> getInfoEntries(long startTimestamp, long endTimestamp) throws StorageException {
		return getEntries(INFO_PREFIX, startTimestamp, endTimestamp);
	}

	/** Returns the entries of all levels between the timestamps (inclusive). */
	@Override
	public List<SHORT_LOG_ENTRY> getEntries(long startTimestamp, long endTimestamp) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (byte prefix : SHORT_PREFIXES) {
			result.addAll(getEntries(prefix, startTimestamp, endTimestamp));
		}
		return result;
	}

	/** Returns the entries with errors at the given timestamps. */
	public List<SHORT_LOG_ENTRY> getErrorEntries(List<Long> timestamps) throws StorageException {
		return getEntries(ERROR_PREFIX, timestamps);
	}

	/** Returns the entries with warnings but no errors at the given timestamps. */
	public List<SHORT_LOG_ENTRY> getWarnEntries(List<Long> timestamps) throws StorageException {
		return getEntries(WARN_PREFIX, timestamps);
	}

	/** Returns the entries without warnings and errors at the given timestamps. */
	public List<SHORT_LOG_ENTRY> getInfoEntries(List<Long> timestamps) throws StorageException {
		return getEntries(INFO_PREFIX, timestamps);
	}

	/** Returns the entries of all levels at the given timestamps. */
	@Override
	public List<SHORT_LOG_ENTRY> getEntries(List<Long> timestamps) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (byte prefix : SHORT_PREFIXES) {
			result.addAll(getEntries(prefix, timestamps));
		}
		return result;
	}

	/** Returns the entries of the given prefix between the timestamps (inclusive). */
	@SuppressWarnings("unchecked")
	private List<SHORT_LOG_ENTRY> getEntries(byte prefix, long startTimestamp, long endTimestamp)
			throws StorageException {
		List<byte[]> values = new ArrayList<>();
		byte[] endKey;
		if (endTimestamp == Long.MAX_VALUE) {
			endKey = new byte[] { (byte) (prefix + 1) };
		} else {
			endKey = createKey(prefix, endTimestamp + 1);
		}
		store.scan(createKey(prefix, startTimestamp), endKey, (key, value) -> values.add(value));
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (byte[] value : values) {
			result.add((SHORT_LOG_ENTRY) StorageUtils.deserialize(value));
		}
		return result;
	}

	/** Returns the entries of the given prefix at the given timestamps. */
	@SuppressWarnings("unchecked")
	private List<SHORT_LOG_ENTRY> getEntries(byte prefix, List<Long> timestamps) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (Long timestamp : timestamps) {
			keys.add(createKey(prefix, timestamp));
		}
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (byte[] value : store.get(keys)) {
			if (value != null) {
				result.add((SHORT_LOG_ENTRY) StorageUtils.deserialize(value));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public long getOldestTimestamp() throws StorageException {
		long[] oldest = { Long.MAX_VALUE };
		for (byte prefix : SHORT_PREFIXES) {
			store.scanKeys(new byte[] { prefix }, (key, value) -> oldest[0] = Math.min(oldest[0], getTimestamp(key)));
		}
		return oldest[0];
	}

	/** {@inheritDoc} */
	@Override
	public long getNewestTimestamp() throws StorageException {
		long[] newest = { 0 };
		for (byte prefix : SHORT_PREFIXES) {
			store.scanKeys(new byte[] { prefix }, (key, value) -> newest[0] = Math.max(newest[0], getTimestamp(key)));
		}
		return newest[0];
	}

	/** Removes the short and detailed entries older than the given timestamp. */
	public void removeEntriesBefore(long timestamp) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (byte prefix : new byte[] { ERROR_PREFIX, WARN_PREFIX, INFO_PREFIX, DETAILED_PREFIX }) {
			store.scanKeys(createKey(prefix, 0), createKey(prefix, timestamp), (key, value) -> keys.add(key));
		}
		store.remove(keys);
	}

	/** Removes all logs. */
	public void clearAll() throws StorageException {
		for (byte prefix : SHORT_PREFIXES) {
			store.removeByPrefix(new byte[] { prefix });
		}
		store.removeByPrefix(new byte[] { DETAILED_PREFIX });
	}
}
