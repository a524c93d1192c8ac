package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for index that partitions its information (such that it may be
 * removed easily). Thus, each keys consists of a partition descriptor and its
 * uniform path, which serve as partitioning key allowing to query delta
 * information.
 */
public class PartitionIndexBase extends IndexBase {

	/** Key used to denote the list of known partitions */
	public static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	/** Separator to be used in keys. */
	public static final String KEY_SEPARATOR = "#!#";

	/**
	 * {@link Pattern} corresponding to {@link #KEY_SEPARATOR}. Prepared as
	 * query for operations on a high number of keys.
	 */
	public static final Pattern KEY_SEPARATOR_PATTERN = Pattern.compile(
			Pattern.quote(KEY_SEPARATOR));

	/** Constructor. */
	protected PartitionIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Splits the given keys to obtain partition as well as path without
	 * repeating the partition.
	 */
	public static ListMap<String, String> splitKeys(Collection<String> keys) {
		ListMap<String, String> result = new ListMap<>();

		for (String key : keys) {
			// The partition list key has no separator and must not be split.
			if (key.equals(PARTITION_LIST_KEY)) {
				// skip partition list key
				continue;
			}

			// Limit 2 splits at the first separator only: "p#!#a#!#b" gives partition "p" and path
			// "a#!#b". Every other key must contain the separator, since parts[1] is read.
			String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
			result.add(parts[0], parts[1]);
		}

		return result;
	}

	/** Splits the given key to obtain partition and uniform path. */
	public static Pair<String, String> splitKey(String key) {
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
		return new Pair<>(parts[0], parts[1]);
	}

	/** Prepends all given paths with the given partition's key. */
	protected List<String> makeKeys(String partition,
			List<String> uniformPaths) {
		List<String> keys = new ArrayList<>(uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			keys.add(makeKey(partition, uniformPath));
		}
		return keys;
	}

	/** Convert the key to the partition and uniform path */
	protected static PartitionAndPath convertKeyToPartitionAndPath(
			String key) {
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);

		// Fails for a key without separator, such as the partition list key.
		CCSMAssert.isTrue(parts.length == 2, "Invalid key given " + key);

		return new PartitionAndPath(parts[0], parts[1]);
	}

	/** Convert the list of keys to a list of {@link PartitionAndPath}. */
	public static List<PartitionAndPath> convertKeysToPartitionAndPaths(
			List<String> keys) {
		List<PartitionAndPath> partitionAndPaths = new ArrayList<>(keys.size());
		for (String key : keys) {
			partitionAndPaths.add(convertKeyToPartitionAndPath(key));
		}
		return partitionAndPaths;
	}

	/** Makes a key given partition and uniform path. */
	public static String makeKey(String partition, String uniformPath) {
		// Example: ("p1", "src/A.java") gives "p1#!#src/A.java". Partitions must not contain the
		// separator, because splitting cuts at its first occurrence.
		return partition + KEY_SEPARATOR + uniformPath;
	}

	/** Returns the list of known partitions. */
	public List<String> getPartitions() throws StorageException {
		@SuppressWarnings("unchecked")
		List<String> partitions = (List<String>) StorageUtils.deserialize(
				store.getWithString(PARTITION_LIST_KEY));
		// A null result means no partition list has been stored yet; an immutable empty list is
		// returned then.
		if (partitions == null) {
			return Collections.emptyList();
		}
		return partitions;
	}

	/**
	 * Returns the set of all uniform paths associated with the given keys.
	 */
	public static Set<String> getUniformPaths(Collection<String> deltaKeys) {
		// Paths from different partitions collapse into one set entry.
		return new HashSet<>(splitKeys(filterKeys(deltaKeys)).getValues());
	}

	/**
	 * Filters keys by removing special keys used by the partition index
	 */
	public static Set<String> filterKeys(Collection<String> deltaKeys) {
		// Works on a copy, so the caller's collection is unchanged; duplicates are dropped.
		Set<String> keys = new HashSet<>(deltaKeys);
		keys.remove(PartitionIndexBase.PARTITION_LIST_KEY);
		return keys;
	}

	/** Adds the given partition to the list of known partitions. */
	public void addPartition(String name) throws StorageException {
		// The lock serializes the read-modify-write below, so concurrent adds through the same
		// lock name do not lose partitions.
		Lock lock = store.obtainLock("partitions");
		lock.lock();

		try {
			// The set drops a name that is already known; the list is stored sorted.
			Set<String> partitions = new HashSet<>(getPartitions());
			partitions.add(name);
			store.putWithString(PARTITION_LIST_KEY, StorageUtils.serialize(
					(Serializable) CollectionUtils.sort(partitions)));
		} finally {
			lock.unlock();
		}
	}
}
