package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of dependency information produced by other entities. This is a
 * partitioned index, mapping the source of the dependency information to a
 * map of uniform paths and dependency information.
 */
@AIndex(name = ExternalDependencyIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ExternalDependencyIndex
		extends PartitionedIndexBase<ExternalDependencyInfo>
		implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "external-dependencies";

	/** Constructor. */
	public ExternalDependencyIndex(IStore store) {
		super(store);
	}

	/** Set values for a partition. */
	public void setDependencyInfos(String partition, PairList<String, ExternalDependencyInfo> newDependencyInfos)
			throws StorageException {
		// Only the given paths in this partition are written. Other partitions are untouched.
		setValues(partition, newDependencyInfos);
	}

	/** Returns the dependency information of the given files for a partition. */
	public List<ExternalDependencyInfo> getDependencyInfoForFiles(String partition, List<String> uniformPaths)
			throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/** Returns the dependency information of the given files for the given partitions. */
	public Map<String, Map<String, ExternalDependencyInfo>> getDependencyInfoForFiles(List<String> partitions,
			List<String> uniformPaths) throws StorageException {
		return getValues(partitions, uniformPaths);
	}

	/** Returns the dependency information of the given files. */
	public ListMap<String, ExternalDependencyInfo> getAllDependenciesForFiles(List<String> uniformPaths)
			throws StorageException {
		// All partitions are queried, so every source's info for a path is collected.
		Map<String, Map<String, ExternalDependencyInfo>> resultsByPartition = getValues(getPartitions(), uniformPaths);
		ListMap<String, ExternalDependencyInfo> result = new ListMap<>();

		for (String partition : resultsByPartition.keySet()) {
			for (Map.Entry<String, ExternalDependencyInfo> pathAndResult : resultsByPartition.get(partition).entrySet()) {
				// Missing entries are skipped, so a path without info in any partition has no key
				// in the result. A path with info in several partitions gets one value per
				// partition.
				if (pathAndResult.getValue() != null) {
					result.add(pathAndResult.getKey(), pathAndResult.getValue());
				}
			}
		}
		return result;
	}

	/** Removes the dependency info for the given source files. */
	public void removeDependencyInfos(String partition, Collection<String> uniformPaths) throws StorageException {
		// The list copy is needed because makeKeys takes a list. Only keys of the given partition
		// are removed.
		store.removeWithStrings(makeKeys(partition, new ArrayList<>(uniformPaths)));
	}

}
