package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Index of the line coverage of each file, per partition of the external uploads. */
@AIndex(name = LineCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class LineCoverageIndex extends PartitionedIndexBase<LineCoverageInfo> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "line-coverage";

	/** Constructor. */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	/** Stores the coverage of the given files in the given partition. */
	public void setCoverageInfos(String partition, PairList<String, LineCoverageInfo> coverageInfos)
			throws StorageException {
		setValues(partition, coverageInfos);
	}

	/** Removes the coverage of the given files from the given partition. */
	public void removeCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Returns the coverage of the given files by partition and uniform path (null where there is none). */
	public Map<String, Map<String, LineCoverageInfo>> getCoverageInfos(List<String> partitions,
			List<String> uniformPaths) throws StorageException {
		return getValues(partitions, uniformPaths);
	}

	/** Returns the coverage of the given file in each of the given partitions (null where there is none). */
	public List<LineCoverageInfo> getAllCoverageForFile(List<String> partitions, String uniformPath)
			throws StorageException {
		return getValues(partitions, uniformPath);
	}

	/**
	 * Returns the coverage stored under the given raw keys of this index (partition and uniform path, as in its
	 * deltas) by partition and path; keys without coverage and the partition list key are left out.
	 */
	public Map<PartitionAndPath, LineCoverageInfo> getCoverageInfosRaw(Collection<String> keys)
			throws StorageException {
		List<PartitionAndPath> partitionAndPaths = new ArrayList<>();
		for (String key : filterKeys(keys)) {
			partitionAndPaths.add(new PartitionAndPath(splitKey(key)));
		}
		List<LineCoverageInfo> coverageInfos = getValues(partitionAndPaths);
		Map<PartitionAndPath, LineCoverageInfo> result = new HashMap<>();
		for (int i = 0; i < partitionAndPaths.size(); i++) {
			if (coverageInfos.get(i) != null) {
				result.put(partitionAndPaths.get(i), coverageInfos.get(i));
			}
		}
		return result;
	}
}
