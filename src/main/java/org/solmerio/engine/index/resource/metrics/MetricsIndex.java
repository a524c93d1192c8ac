package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The metric values of the files of a project: one partition per metric (e.g.
 * "loc" or "findings-count"), the values by uniform path.
 */
@AIndex(name = "metrics", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MetricsIndex extends PartitionedIndexBase<Serializable> implements IProjectIndex {

	/** Constructor. */
	public MetricsIndex(IStore store) {
		super(store);
	}

	/** Returns the uniform path of the given key, i.e. the key without its partition prefix. */
	public static String removePartitionPrefix(String key) {
		int index = key.indexOf(KEY_SEPARATOR);
		if (index < 0) {
			return key;
		}
		return key.substring(index + KEY_SEPARATOR.length());
	}

	/** Stores the values (by uniform path) of the given metric partition. */
	public void setValues(PairList<String, ? extends Serializable> pathsAndValues, String partition)
			throws StorageException {
		PairList<String, Serializable> values = new PairList<>();
		for (int i = 0; i < pathsAndValues.size(); i++) {
			values.add(pathsAndValues.getFirst(i), pathsAndValues.getSecond(i));
		}
		setValues(partition, values);
	}

	/** Stores the values of several metric partitions: the i-th values belong to the i-th partition. */
	public void setValues(List<? extends PairList<String, ? extends Serializable>> values, List<String> partitions)
			throws StorageException {
		for (int i = 0; i < partitions.size(); i++) {
			setValues(values.get(i), partitions.get(i));
		}
	}

	/** Stores already serialized values (by uniform path) of the given metric partition. */
	public void setRawValues(PairList<String, byte[]> pathsAndValues, String partition)
			throws StorageException {
		addPartition(partition);
		PairList<String, byte[]> keysAndValues = new PairList<>();
		for (int i = 0; i < pathsAndValues.size(); i++) {
			keysAndValues.add(makeKey(partition, pathsAndValues.getFirst(i)), pathsAndValues.getSecond(i));
		}
		store.putWithStrings(keysAndValues);
	}

	/** Returns the value of the metric partition for the path, or null. */
	public Object getValue(String partition, String uniformPath) throws StorageException {
		return getValues(partition, Arrays.asList(uniformPath)).get(0);
	}

	/** Returns the values of the (partition, path) pairs, in order. */
	public List<Object> getValues(PairList<String, String> partitionsAndPaths) throws StorageException {
		List<PartitionAndPath> keys = new ArrayList<>();
		for (int i = 0; i < partitionsAndPaths.size(); i++) {
			keys.add(new PartitionAndPath(partitionsAndPaths.getFirst(i), partitionsAndPaths.getSecond(i)));
		}
		return new ArrayList<>(getValues(keys));
	}

	/** Returns the serialized values of the (partition, path) pairs, in order. */
	public List<byte[]> getRawValues(PairList<String, String> partitionsAndPaths) throws StorageException {
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < partitionsAndPaths.size(); i++) {
			keys.add(makeKey(partitionsAndPaths.getFirst(i), partitionsAndPaths.getSecond(i)));
		}
		return store.getWithStrings(keys);
	}

	/** Returns all (partition, path) pairs of the given partitions and paths. */
	public static PairList<String, String> buildPartitionAndPathList(List<String> partitions,
			List<String> uniformPaths) {
		PairList<String, String> result = new PairList<>();
		for (String partition : partitions) {
			for (String uniformPath : uniformPaths) {
				result.add(partition, uniformPath);
			}
		}
		return result;
	}

	/** Removes the values of the paths in the given partitions. */
	public void removeEntries(Collection<String> uniformPaths, String... partitions) throws StorageException {
		removeEntries(uniformPaths, Arrays.asList(partitions));
	}

	/** Removes the values of the paths in the given partitions. */
	public void removeEntries(Collection<String> uniformPaths, Collection<String> partitions)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String partition : partitions) {
			keys.addAll(makeKeys(partition, new ArrayList<>(uniformPaths)));
		}
		store.removeWithStrings(keys);
	}
}
