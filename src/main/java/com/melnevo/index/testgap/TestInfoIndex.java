package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index of the time each method was last tested per test partition, as the test gap services read the store of the
 * {@link MethodLastTestedIndex} (the older generation named it "tga-test-info"): without the limit of the partitions'
 * last update.
 */
public class TestInfoIndex extends MethodLastTestedIndex {

	/** Constructor. */
	public TestInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the last tested timestamps of all methods of the given file in the given partitions. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPath(List<String> partitions,
			String uniformPath) throws StorageException {
		return getTestInfosForPartitionsAndExactPath(partitions, uniformPath, null);
	}

	/** Returns the last tested timestamps of all methods of the given files in the given partitions. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndExactPaths(List<String> partitions,
			List<String> uniformPaths) throws StorageException {
		List<AssociatedMethodTimestamp> result = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			result.addAll(getTestInfosForPartitionsAndExactPath(partitions, uniformPath));
		}
		return result;
	}

	/** Returns the last tested timestamps of all methods of the files below the path in the given partitions. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathPrefix(List<String> partitions,
			String pathPrefix) throws StorageException {
		List<AssociatedMethodTimestamp> result = new ArrayList<>();
		for (String partition : partitions) {
			result.addAll(getTimestamps(Collections.singletonList(partition),
					getMethodKeysWithPrefix(partition, pathPrefix), null));
		}
		return result;
	}

	/** Returns the last tested timestamps of the given methods in the given partitions. */
	public List<AssociatedMethodTimestamp> getTestInfosForPartitionsAndPathsAndRegions(List<String> partitions,
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		return getTestInfosForPartitionsAndPathsAndRegions(partitions, uniformPathsAndRegions, null);
	}

	/** Returns the last tested timestamps of the method with the given key in all partitions. */
	public List<AssociatedMethodTimestamp> getTimestampsForMethodKey(String methodKey) throws StorageException {
		return getTimestampsForMethodKeys(Collections.singletonList(methodKey), null);
	}

	/** Returns the last tested timestamp of the method in the partition, or null. */
	public Long getTimestamp(String partition, String uniformPath, OffsetBasedRegion region)
			throws StorageException {
		return getValues(partition,
				Collections.singletonList(MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region))).get(0);
	}

	/** Stores the last tested timestamp of the method in the partition. */
	public void setTimestamp(String partition, String uniformPath, OffsetBasedRegion region, long timestamp)
			throws StorageException {
		PairList<String, Long> values = new PairList<>();
		values.add(MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region), timestamp);
		setValues(partition, values);
	}

	/** Removes the timestamps of all methods of the given files in all partitions. */
	public void removeByUniformPath(List<String> uniformPaths) throws StorageException {
		for (String partition : getPartitions()) {
			for (String uniformPath : uniformPaths) {
				for (String methodKey : getMethodKeysWithPrefix(partition, getMethodKeyPrefix(uniformPath))) {
					store.remove(StringUtils.stringToBytes(makeKey(partition, methodKey)));
				}
			}
		}
	}

	/** Returns the prefix of the method keys of the file. */
	private static String getMethodKeyPrefix(String uniformPath) {
		String key = MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, new OffsetBasedRegion(0, 0));
		return key.substring(0, key.length() - "0#!#0".length());
	}

	/** Returns the keys of the methods in the partition that start with the prefix. */
	private List<String> getMethodKeysWithPrefix(String partition, String prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scan(StringUtils.stringToBytes(makeKey(partition, prefix)), new KeyCollectingCallback(keys));
		List<String> methodKeys = new ArrayList<>();
		for (byte[] key : keys) {
			methodKeys.add(splitKey(StringUtils.bytesToString(key)).getSecond());
		}
		return methodKeys;
	}
}
