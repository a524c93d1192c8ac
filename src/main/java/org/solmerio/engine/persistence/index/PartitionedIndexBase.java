package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/** Base class for index that partitions its information. */
public class PartitionedIndexBase<T extends Serializable>
		extends PartitionIndexBase {

	/** Constructor. */
	public PartitionedIndexBase(IStore store) {
		super(store);
	}

	/** Set the given list of values and associates them with the given partition. */
	protected void setValues(String partition, PairList<String, T> uniformPathsAndValues)
			throws StorageException {
		// The partition is registered before its values are written, so it is listed even if the
		// following write fails.
		addPartition(partition);

		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < uniformPathsAndValues.size(); i++) {
			String key = makeKey(partition, uniformPathsAndValues.getFirst(i));
			byte[] value = StorageUtils.serialize(uniformPathsAndValues.getSecond(i));
			keysValues.add(key, value);
		}
		store.putWithStrings(keysValues);
	}

	/**
	 * Get the list of values for the specific partition and list of uniform
	 * paths (can include duplicates). These values are in the order of the
	 * uniform paths.
	 */
	protected List<T> getValues(String partition, List<String> uniformPaths)
			throws StorageException {
		// Result positions follow uniformPaths, so duplicate paths yield repeated values.
		return StorageUtils.deserializeValues(
				store.getWithStrings(makeKeys(partition, uniformPaths)));
	}

	/**
	 * For each of the given partitions (provided as list can include
	 * duplicates), retrieve the list of values with the specified uniform
	 * paths. Maps from each partition to its uniform path and value in the
	 * partition.
	 */
	protected Map<String, Map<String, T>> getValues(List<String> partitions,
			List<String> uniformPaths) throws StorageException {
		// store keys in the same order so that we can check individually
		// afterwards
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				// Partition-major order: with 2 partitions and 3 paths, partition p and path j sit
				// at index p*3+j, so the second partition's third path is at 5.
				keys.add(makeKey(partition, uniformPath));
			}
		}

		// obtain data from storage
		List<byte[]> rawData = store.getWithStrings(keys);
		// The store must return exactly one entry per requested key, in request order, for the
		// index walk below.
		CCSMAssert.isTrue(rawData.size() == partitions.size() * uniformPaths.size(),
				"Expected same number for values returned from store");

		Map<String, Map<String, T>> partitionsToPathAndValues = new HashMap<>();
		int i = 0;
		for (String partition : partitions) {
			// A partition listed twice reuses its map; its entries are read again and overwritten
			// under the same keys.
			if (!partitionsToPathAndValues.containsKey(partition)) {
				partitionsToPathAndValues.put(partition, new HashMap<>());
			}

			for (String uniformPath : uniformPaths) {
				T value = StorageUtils.deserialize(rawData.get(i));
				// A duplicate path overwrites the earlier entry for that partition.
				partitionsToPathAndValues.get(partition).put(uniformPath, value);
				i++;
			}
		}

		return partitionsToPathAndValues;
	}

	/** Same as
	 * {@link #getValues(List, List)} but for a single uniform path.
	 */
	protected List<T> getValues(List<String> partitions, String uniformPath)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			keys.add(makeKey(partition, uniformPath));
		}
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}

	/**
	 * For each {@link PartitionAndPath} (provided as list can include
	 * duplicates), retrieve the value associated with the partition and uniform
	 * path.
	 */
	protected List<T> getValues(List<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (PartitionAndPath partition : partitionAndPaths) {
			keys.add(makeKey(partition.getPartition(),
					partition.getUniformPath()));
		}
		return StorageUtils.deserializeValues(store.getWithStrings(keys));
	}
}
