package org.solmerio.engine.index.base;

import java.io.IOException;
import java.util.Map;

import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;

/**
 * Base class for persisted storages for datastructures that consists of
 * {@link TimestampedObjectBase}. This class does not handle branching.
 */
public abstract class SimpleTimestampedIndexBase<T extends TimestampedObjectBase> extends IndexBase
		implements IRollbackableIndex {

	/** Marker key for the timestamp of the oldest stored object */
	protected static final byte[] OLDEST_TIMESTAMP_KEY = ByteArrayUtils.longToByteArray(-1);

	/** Marker key for the timestamp of the youngest stored object */
	private static final byte[] NEWEST_TIMESTAMP_KEY = ByteArrayUtils.longToByteArray(-2);

	/** Constructor. */
	protected SimpleTimestampedIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Returns the timestamp of the oldest stored object or
	 * {@link Long#MAX_VALUE} if there is none.
	 */
	public long getOldestTimestamp() throws StorageException {
		// Long.MAX_VALUE as the default makes the first stored entry always become the oldest in
		// setEntry.
		return obtainTimestamp(OLDEST_TIMESTAMP_KEY, Long.MAX_VALUE);
	}

	/** Returns the timestamp of the newest stored object or 0 if there is none. */
	public long getNewestTimestamp() throws StorageException {
		// With 0 as the default, the first entry with a positive timestamp becomes the newest.
		return obtainTimestamp(NEWEST_TIMESTAMP_KEY, 0);
	}

	/** Obtains the timestamp stored at the given key or the default value. */
	private long obtainTimestamp(byte[] key, long defaultValue) throws StorageException {
		byte[] bytes = store.get(key);
		if (bytes == null) {
			return defaultValue;
		}
		return ByteArrayUtils.byteArrayToLong(bytes);
	}

	/**
	 * Stores the entry at the given key. This will completely replace existing
	 * entries for the given key. Update the oldest and newest timestamps, if
	 * necessary.
	 */
	protected void setEntry(byte[] timestampKey, T entry) throws StorageException {

		PairList<byte[], byte[]> values = new PairList<>();
		try {
			// If serialization fails, nothing is written and the store stays unchanged.
			values.add(timestampKey, SerializationUtils.serializeToByteArray(entry));
		} catch (IOException e) {
			throw new StorageException("Serialization failed!", e);
		}

		long timestamp = entry.getTimestamp();
		// The markers are only ever widened here. They are written in the same put call as the
		// entry itself.
		if (timestamp < getOldestTimestamp()) {
			values.add(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
		}
		if (timestamp > getNewestTimestamp()) {
			values.add(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
		}

		store.put(values);
	}

	/** Deserialize an entry obtained from the store. */
	@SuppressWarnings("unchecked")
	protected T deserializeEntry(byte[] bytes) throws StorageException {
		// The cast is unchecked. Bytes of another type fail only where the entry is used as T.
		return (T) StorageUtils.deserialize(bytes);
	}

	/**
	 * Returns the number of stored {@link TimestampedObjectBase} objects.
	 * 
	 * @throws StorageException
	 *             if the store operation fails
	 */
	public int getOverallNumberOfEntries() throws StorageException {
		// the two marker keys are not counted
		return Math.max(0, StorageUtils.keyCount(store) - 2);
	}

	/** Removes all entries newer than the non-branched rollback timestamp. */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// null means there is no rollback for this index, so nothing is deleted.
		Long timestamp = IRollbackableIndex.getNonBranchedRollbackTimestamp(timestampByBranch);
		if (timestamp == null) {
			return;
		}

		// Adding one keeps entries at exactly the rollback timestamp.
		StorageUtils.deleteRange(store, ByteArrayUtils.longToByteArray(timestamp + 1),
				ByteArrayUtils.longToByteArray(Long.MAX_VALUE));

		// A rollback before the oldest entry deletes every entry. Removing both markers restores
		// the getters' defaults.
		if (timestamp < getOldestTimestamp()) {
			store.remove(OLDEST_TIMESTAMP_KEY);
			store.remove(NEWEST_TIMESTAMP_KEY);
		} else {
			// Otherwise the oldest entry is at or before the rollback timestamp and survives. Only
			// the newest marker needs rebuilding.
			recalculateNewestTimestamp();
		}
	}

	/** Recalculates newest timestamp in store */
	private void recalculateNewestTimestamp() throws StorageException {
		// Starting from the oldest timestamp means the result is never below it.
		final long[] maxTimestamp = new long[] { getOldestTimestamp() };

		store.scanKeys(ByteArrayUtils.longToByteArray(0), ByteArrayUtils.longToByteArray(Long.MAX_VALUE),
				new IKeyValueCallback() {
					/** {@inheritDoc} */
					@Override
					public void callback(byte[] key, byte[] value) {
						// Here the whole key is the timestamp, since this index has no branch
						// part.
						maxTimestamp[0] = Math.max(maxTimestamp[0], ByteArrayUtils.byteArrayToLong(key));
					}
				});

		store.put(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(maxTimestamp[0]));
	}
}
