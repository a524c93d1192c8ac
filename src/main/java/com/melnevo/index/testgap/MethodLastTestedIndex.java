package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index of the time each method was last tested, per partition of the test uploads. The key of a method is the key
 * of the {@link MethodInfoIndex} (uniform path and region).
 */
@AIndex(name = MethodLastTestedIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodLastTestedIndex extends PartitionedIndexBase<Long> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "tga-method-last-tested";

	/** Constructor. */
	public MethodLastTestedIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given last tested timestamps.
	 *
	 * @param updateTimestamp
	 *            the timestamp of the upload that caused the update, or 0 for timestamps inherited from the parent
	 *            commits; no stored timestamp is later than the upload's.
	 */
	public void setLastTestedTimestamps(PairList<AccessKey, Long> timestamps, long updateTimestamp)
			throws StorageException {
		PairList<String, PairList<String, Long>> byPartition = new PairList<>();
		for (Pair<AccessKey, Long> entry : timestamps) {
			AccessKey key = entry.getFirst();
			long timestamp = entry.getSecond();
			if (updateTimestamp > 0) {
				timestamp = Math.min(timestamp, updateTimestamp);
			}
			int partitionIndex = byPartition.extractFirstList().indexOf(key.partition);
			if (partitionIndex < 0) {
				byPartition.add(key.partition, new PairList<>());
				partitionIndex = byPartition.size() - 1;
			}
			byPartition.getSecond(partitionIndex).add(key.getMethodKey(), timestamp);
		}
		for (Pair<String, PairList<String, Long>> partitionValues : byPartition) {
			setValues(partitionValues.getFirst(), partitionValues.getSecond());
		}
	}

	/** Returns the last tested timestamps of the given methods in the given partitions. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathsAndRegions(List<String> partitions,
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions, Map<String, Long> partitionToLastUpdate)
			throws StorageException {
		List<String> methodKeys = new ArrayList<>();
		for (Pair<String, OffsetBasedRegion> pathAndRegion : uniformPathsAndRegions) {
			methodKeys.add(MethodInfoIndex.makeKeyFromPathAndRegion(pathAndRegion.getFirst(), pathAndRegion.getSecond()));
		}
		return getTimestamps(partitions, methodKeys, partitionToLastUpdate);
	}

	/** Returns the last tested timestamps of all methods of the given file in the given partitions. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath, Map<String, Long> partitionToLastUpdate) throws StorageException {
		List<AssociatedMethodTimestamp> result = new ArrayList<>();
		for (String partition : partitions) {
			List<byte[]> keys = new ArrayList<>();
			String prefix = makeKey(partition, MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, new OffsetBasedRegion(0, 0)));
			prefix = prefix.substring(0, prefix.length() - "0#!#0".length());
			store.scan(prefix, new KeyCollectingCallback(keys));
			List<String> methodKeys = new ArrayList<>();
			for (byte[] key : keys) {
				methodKeys.add(splitKey(StringUtils.bytesToString(key)).getSecond());
			}
			result.addAll(getTimestamps(List.of(partition), methodKeys, partitionToLastUpdate));
		}
		return result;
	}

	/** Returns the last tested timestamps of the methods with the given keys in all partitions. */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKeys(List<String> methodKeys,
			Map<String, Long> partitionToLastUpdate) throws StorageException {
		return getTimestamps(getPartitions(), methodKeys, partitionToLastUpdate);
	}

	/**
	 * Returns the timestamps stored for the given method keys in the given partitions. A timestamp is never later than
	 * the last update of its partition, when that is known.
	 */
	protected List<AssociatedMethodTimestamp> getTimestamps(List<String> partitions, List<String> methodKeys,
			Map<String, Long> partitionToLastUpdate) throws StorageException {
		List<AssociatedMethodTimestamp> result = new ArrayList<>();
		if (methodKeys.isEmpty()) {
			return result;
		}
		for (String partition : partitions) {
			List<Long> timestamps = getValues(partition, methodKeys);
			Long lastUpdate = partitionToLastUpdate == null ? null : partitionToLastUpdate.get(partition);
			for (int i = 0; i < methodKeys.size(); i++) {
				Long timestamp = timestamps.get(i);
				if (timestamp == null) {
					continue;
				}
				if (lastUpdate != null) {
					timestamp = Math.min(timestamp, lastUpdate);
				}
				String methodKey = methodKeys.get(i);
				result.add(new AssociatedMethodTimestamp(partition, MethodInfoIndex.getUniformPath(methodKey),
						MethodInfoIndex.getRegion(methodKey), timestamp));
			}
		}
		return result;
	}

	/** The key of a method in a partition. */
	public static class AccessKey {

		/** The partition. */
		private final String partition;

		/** The uniform path of the method's file. */
		private final String uniformPath;

		/** The region of the method. */
		private final OffsetBasedRegion region;

		/** Constructor. */
		public AccessKey(String partition, String uniformPath, OffsetBasedRegion region) {
			this.partition = partition;
			this.uniformPath = uniformPath;
			this.region = region;
		}

		/** Returns the method key within the partition. */
		private String getMethodKey() {
			return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof AccessKey)) {
				return false;
			}
			AccessKey other = (AccessKey) obj;
			return partition.equals(other.partition) && uniformPath.equals(other.uniformPath)
					&& region.equals(other.region);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(partition, uniformPath, region);
		}
	}
}
