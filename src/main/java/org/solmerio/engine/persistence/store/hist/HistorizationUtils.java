package org.solmerio.engine.persistence.store.hist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Reads and rolls back the versions of historized stores (see {@link HistorizingStoreBase}). */
public class HistorizationUtils {

	/**
	 * Returns the versions of the key with timestamps from lower to upper
	 * (inclusive) in the raw store, ordered by time: pairs of timestamp and
	 * value, the value <code>null</code> where the key was removed.
	 */
	public static PairList<Long, byte[]> queryHistory(byte[] key, long lowerBoundInclusive, long upperBoundInclusive,
			IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		PairList<Long, byte[]> versions = new PairList<>();
		rawStore.scan(HistorizingStoreBase.versionKey(key, Math.max(0, lowerBoundInclusive)),
				upperBoundExclusive(key, upperBoundInclusive), (rawKey, value) -> {
					if (rawKey.length != key.length + Long.BYTES
							|| !Arrays.equals(key, HistorizingStoreBase.stripTimestampSuffix(rawKey))) {
						return;
					}
					long timestamp = HistorizingStoreBase.extractTimestampFromKey(rawKey);
					if (timestamp >= lowerBoundInclusive && timestamp <= upperBoundInclusive) {
						if (HistorizingStoreBase.isDeletionValue(value)) {
							value = null;
						}
						versions.add(timestamp, value);
					}
				});
		return versions;
	}

	/** Returns the raw key after the version of the key at the upper bound. */
	private static byte[] upperBoundExclusive(byte[] key, long upperBoundInclusive) {
		if (upperBoundInclusive == Long.MAX_VALUE) {
			return ByteArrayUtils.concat(key, new byte[] { (byte) 0x80 });
		}
		return HistorizingStoreBase.versionKey(key, upperBoundInclusive + 1);
	}

	/** Removes all versions newer than the timestamp from the raw store and resets the heads. */
	public static void performRollback(IStore rawStore, long timestamp) throws StorageException {
		List<byte[]> newerVersions = new ArrayList<>();
		PairList<byte[], byte[]> keptVersions = new PairList<>();
		rawStore.scan(new byte[0], (rawKey, value) -> {
			if (HistorizingStoreBase.isHeadKey(rawKey) || rawKey.length < Long.BYTES) {
				return;
			}
			if (HistorizingStoreBase.extractTimestampFromKey(rawKey) > timestamp) {
				newerVersions.add(rawKey);
			} else {
				keptVersions.add(rawKey, value);
			}
		});
		rawStore.remove(newerVersions);
		List<byte[]> heads = new ArrayList<>();
		rawStore.scanKeys(new byte[] { 0 }, (rawKey, value) -> heads.add(rawKey));
		rawStore.remove(heads);
		for (int i = 0; i < keptVersions.size(); i++) {
			byte[] rawKey = keptVersions.getFirst(i);
			long versionTimestamp = HistorizingStoreBase.extractTimestampFromKey(rawKey);
			new HistorizingStoreBase(rawStore) {
				@Override
				protected long getReadTimestamp() {
					return HEAD_TIMESTAMP;
				}

				@Override
				protected long getWriteTimestamp() {
					return versionTimestamp;
				}
			}.put(HistorizingStoreBase.stripTimestampSuffix(rawKey), keptVersions.getSecond(i));
		}
	}
}
