package org.solmerio.engine.index.base;

import java.nio.ByteBuffer;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for indexes that store {@link CommitAssociatedObjectBase}s under keys that start with
 * the commit's timestamp. Keeps the oldest and newest timestamp under marker keys.
 */
public abstract class SimpleCommitAssociationIndexBase<T extends CommitAssociatedObjectBase> extends IndexBase
		implements ICommitAssociationIndex<T> {

	/** Marker key for the timestamp of the oldest stored object. */
	protected static final byte[] OLDEST_TIMESTAMP_KEY = longToKey(-1);

	/** Marker key for the timestamp of the newest stored object. */
	protected static final byte[] NEWEST_TIMESTAMP_KEY = longToKey(-2);

	/** Constructor. */
	protected SimpleCommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Returns the 8 bytes (big endian) of the given value. */
	private static byte[] longToKey(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	/** Returns the timestamp of the oldest stored object or {@link Long#MAX_VALUE} if there is none. */
	public long getOldestTimestamp() throws StorageException {
		return obtainTimestamp(OLDEST_TIMESTAMP_KEY, Long.MAX_VALUE);
	}

	/** {@inheritDoc} */
	@Override
	public long getNewestTimestamp() throws StorageException {
		return obtainTimestamp(NEWEST_TIMESTAMP_KEY, 0);
	}

	/** Returns the timestamp stored at the given key or the default value. */
	private long obtainTimestamp(byte[] key, long defaultValue) throws StorageException {
		byte[] bytes = store.get(key);
		if (bytes == null) {
			return defaultValue;
		}
		return ByteBuffer.wrap(bytes).getLong();
	}

	/**
	 * Stores the entry at the given key, replacing an existing one, and widens the oldest and
	 * newest timestamp if needed.
	 */
	protected void setEntry(byte[] key, T entry) throws StorageException {
		PairList<byte[], byte[]> values = new PairList<>();
		values.add(key, StorageUtils.serialize(entry));
		long timestamp = entry.getTimestamp();
		if (timestamp < getOldestTimestamp()) {
			values.add(OLDEST_TIMESTAMP_KEY, longToKey(timestamp));
		}
		if (timestamp > getNewestTimestamp()) {
			values.add(NEWEST_TIMESTAMP_KEY, longToKey(timestamp));
		}
		store.put(values);
	}

	/** Deserializes an entry read from the store (<code>null</code> stays <code>null</code>). */
	@SuppressWarnings("unchecked")
	protected T deserializeEntry(byte[] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		return (T) StorageUtils.deserialize(bytes);
	}
}
