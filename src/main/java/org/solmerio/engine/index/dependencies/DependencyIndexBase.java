package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the file dependency indexes (a list of paths by path), with the
 * maintenance of an inverse index (the files depending on each file).
 */
public abstract class DependencyIndexBase extends SerializationBasedValueIndexBase<ArrayList<String>> {

	/** Constructor. */
	protected DependencyIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Removes the given files from the inverse entries of the files they depended
	 * on according to the forward index.
	 */
	public static void removeInverseDependencies(DependencyListIndex forwardIndex,
			DependencyListIndex inverseIndex, ArrayList<String> uniformPaths) throws StorageException {
		List<ArrayList<String>> oldDependencies = forwardIndex.getValues(uniformPaths);
		Map<String, ArrayList<String>> changed = new LinkedHashMap<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (oldDependencies.get(i) == null) {
				continue;
			}
			for (String dependency : oldDependencies.get(i)) {
				getInverseEntry(inverseIndex, changed, dependency).remove(uniformPaths.get(i));
			}
		}
		store(inverseIndex, changed);
	}

	/** Adds each file to the inverse entries of the files it depends on. */
	public static void updateInverseDependencies(DependencyListIndex inverseIndex,
			PairList<String, ArrayList<String>> forwardDependencies) throws StorageException {
		Map<String, ArrayList<String>> changed = new LinkedHashMap<>();
		for (int i = 0; i < forwardDependencies.size(); i++) {
			for (String dependency : forwardDependencies.getSecond(i)) {
				ArrayList<String> inverse = getInverseEntry(inverseIndex, changed, dependency);
				if (!inverse.contains(forwardDependencies.getFirst(i))) {
					inverse.add(forwardDependencies.getFirst(i));
				}
			}
		}
		store(inverseIndex, changed);
	}

	/** Returns the inverse entry of the file, from the changed entries or the index. */
	private static ArrayList<String> getInverseEntry(DependencyListIndex inverseIndex,
			Map<String, ArrayList<String>> changed, String uniformPath) throws StorageException {
		ArrayList<String> entry = changed.get(uniformPath);
		if (entry == null) {
			entry = inverseIndex.getValue(uniformPath);
			if (entry == null) {
				entry = new ArrayList<>();
			}
			changed.put(uniformPath, entry);
		}
		return entry;
	}

	/** Stores the changed inverse entries (sorted). */
	private static void store(DependencyListIndex inverseIndex, Map<String, ArrayList<String>> changed)
			throws StorageException {
		PairList<String, ArrayList<String>> values = new PairList<>();
		for (Map.Entry<String, ArrayList<String>> entry : changed.entrySet()) {
			values.add(entry.getKey(), new ArrayList<>(new TreeSet<>(entry.getValue())));
		}
		inverseIndex.setValues(values);
	}
}
