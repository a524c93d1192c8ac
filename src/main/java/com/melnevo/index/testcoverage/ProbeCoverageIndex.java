package com.melnevo.index.testcoverage;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Index of the probe coverage of each file, per partition of the external uploads. */
@AIndex(name = ProbeCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ProbeCoverageIndex extends PartitionedIndexBase<ProbeCoverageInfo> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "probe-coverage";

	/** Constructor. */
	public ProbeCoverageIndex(IStore store) {
		super(store);
	}

	/** Stores the coverage of the given files in the given partition. */
	public void setCoverageInfos(String partition, PairList<String, ProbeCoverageInfo> coverageInfos)
			throws StorageException {
		setValues(partition, coverageInfos);
	}

	/** Removes the coverage of the given files from the given partition. */
	public void removeCoverageInfos(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Returns the coverage of the given files by partition and uniform path (null where there is none). */
	public Map<String, Map<String, ProbeCoverageInfo>> getCoverageInfos(List<String> partitions,
			List<String> uniformPaths) throws StorageException {
		return getValues(partitions, uniformPaths);
	}
}
