package org.solmerio.engine.persistence.store.hist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * View of a historized store, which keeps every version of each key. In the
 * raw store, the version of key <code>k</code> written at time <code>t</code>
 * is stored under <code>k</code> + <code>t</code> (8 bytes); an empty value
 * marks a removal. The head key ({@link #HEAD_PREFIX} + <code>k</code>) holds
 * the newest time and value, for fast reads of the head. Subclasses define the
 * time that is read and the time that is written.
 */
public abstract class HistorizingStoreBase implements IStore {

	/** Prefix of the head keys (no version key starts with a zero byte, as keys are text). */
	private static final byte[] HEAD_PREFIX = { 0 };

	/** Timestamp of reads of the head. */
	protected static final long HEAD_TIMESTAMP = Long.MAX_VALUE;

	/** The raw store. */
	private final IStore rawStore;

	/** Constructor. */
	protected HistorizingStoreBase(IStore rawStore) {
		this.rawStore = rawStore;
	}

	/** Returns the time whose state is read ({@link #HEAD_TIMESTAMP} for the head). */
	protected abstract long getReadTimestamp();

	/** Returns the time at which writes are recorded. */
	protected abstract long getWriteTimestamp();

	/** Returns whether the raw value marks a removal. */
	public static boolean isDeletionValue(byte[] value) {
		return value.length == 0;
	}

	/** Returns whether the raw key is a head key. */
	public static boolean isHeadKey(byte[] key) {
		return key.length > 0 && key[0] == HEAD_PREFIX[0];
	}

	/** Returns the timestamp of a version key. */
	public static long extractTimestampFromKey(byte[] key) {
		return ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, key.length - Long.BYTES, key.length));
	}

	/** Returns the key of a version key. */
	public static byte[] stripTimestampSuffix(byte[] key) {
		return Arrays.copyOf(key, key.length - Long.BYTES);
	}

	/** Returns the version key of the key at the time. */
	/* package */ static byte[] versionKey(byte[] key, long timestamp) {
		return ByteArrayUtils.concat(key, ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Returns the head key of the key. */
	private static byte[] headKey(byte[] key) {
		return ByteArrayUtils.concat(HEAD_PREFIX, key);
	}

	/** Returns the value of the key at the read time, <code>null</code> if there is none or it was removed. */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		if (getReadTimestamp() == HEAD_TIMESTAMP) {
			byte[] head = rawStore.get(headKey(key));
			if (head == null || head.length == Long.BYTES) {
				return null;
			}
			return Arrays.copyOfRange(head, Long.BYTES, head.length);
		}
		PairList<Long, byte[]> versions = HistorizationUtils.queryHistory(key, Long.MIN_VALUE, getReadTimestamp(),
				rawStore, null);
		if (versions.isEmpty()) {
			return null;
		}
		return versions.getSecond(versions.size() - 1);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(get(key));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		put(PairList.from(key, value));
	}

	/** Records the versions at the write time and moves the heads unless they are newer. */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		long timestamp = getWriteTimestamp();
		PairList<byte[], byte[]> rawEntries = new PairList<>();
		List<byte[]> heads = rawStore.get(CollectionUtils.map(keysValues.extractFirstList(),
				HistorizingStoreBase::headKey));
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] key = keysValues.getFirst(i);
			byte[] value = keysValues.getSecond(i);
			rawEntries.add(versionKey(key, timestamp), value);
			byte[] head = heads.get(i);
			if (head == null || ByteArrayUtils.byteArrayToLong(Arrays.copyOf(head, Long.BYTES)) <= timestamp) {
				rawEntries.add(headKey(key), ByteArrayUtils.concat(ByteArrayUtils.longToByteArray(timestamp), value));
			}
		}
		rawStore.put(rawEntries);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		remove(List.of(key));
	}

	/** Records removals (empty values) at the write time. */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		PairList<byte[], byte[]> removals = new PairList<>();
		for (byte[] key : keys) {
			removals.add(key, new byte[0]);
		}
		put(removals);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}

	/**
	 * Collects the values of the keys starting with the prefix as they were at
	 * the read time (removed keys left out), ordered by key.
	 */
	private TreeMap<byte[], byte[]> collect(byte[] prefix) throws StorageException {
		TreeMap<byte[], byte[]> entries = new TreeMap<>(Arrays::compareUnsigned);
		long readTimestamp = getReadTimestamp();
		if (readTimestamp == HEAD_TIMESTAMP) {
			rawStore.scan(headKey(prefix), (rawKey, head) -> {
				if (head.length > Long.BYTES) {
					entries.put(Arrays.copyOfRange(rawKey, HEAD_PREFIX.length, rawKey.length),
							Arrays.copyOfRange(head, Long.BYTES, head.length));
				}
			});
			return entries;
		}
		TreeMap<byte[], Long> timestamps = new TreeMap<>(Arrays::compareUnsigned);
		rawStore.scan(prefix, (rawKey, value) -> {
			if (isHeadKey(rawKey) || rawKey.length < Long.BYTES) {
				return;
			}
			long timestamp = extractTimestampFromKey(rawKey);
			byte[] key = stripTimestampSuffix(rawKey);
			Long known = timestamps.get(key);
			if (timestamp <= readTimestamp && (known == null || known < timestamp)) {
				timestamps.put(key, timestamp);
				entries.put(key, value);
			}
		});
		entries.values().removeIf(HistorizingStoreBase::isDeletionValue);
		return entries;
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		for (Entry<byte[], byte[]> entry : collect(prefix).entrySet()) {
			callback.callback(entry.getKey(), entry.getValue());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		for (Entry<byte[], byte[]> entry : collect(new byte[0]).entrySet()) {
			if ((beginKey == null || Arrays.compareUnsigned(entry.getKey(), beginKey) >= 0)
					&& (endKey == null || Arrays.compareUnsigned(entry.getKey(), endKey) < 0)) {
				callback.callback(entry.getKey(), entry.getValue());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		scan(beginKey, endKey, (key, value) -> callback.callback(key, null));
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scan(prefix, (key, value) -> callback.callback(key, null));
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return rawStore.obtainLock(name);
	}
}
