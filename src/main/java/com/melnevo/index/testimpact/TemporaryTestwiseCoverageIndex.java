package com.melnevo.index.testimpact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to store test selection coverage before the test session finishes.
 */
@AIndex(name = TemporaryTestwiseCoverageIndex.INDEX_NAME)
public class TemporaryTestwiseCoverageIndex extends PartitionedIndexBase<MultiFileRangeCoverageInfo>
		implements IProjectIndex, IRollbackableIndex {

	/** Index name. */
	public static final String INDEX_NAME = "temp-testwise-coverage";

	/**
	 * Constructor.
	 */
	public TemporaryTestwiseCoverageIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds the given <code>coverageInfos</code> to the index where all entries are part of the partition specified by
	 * the given commit and <code>partitionName</code>.
	 */
	public void setCoverageInfos(CommitDescriptor commitDescriptor, String partitionName,
			PairList<String, MultiFileRangeCoverageInfo> uniformPathsAndCoverageInfos) throws StorageException {
		// The commit's string form leads the key, so rollback can parse it back from the
		// partition.
		setValues(makeKey(commitDescriptor.toString(), partitionName), uniformPathsAndCoverageInfos);
	}

	/** Fetches coverage data for the given keys and returns them in a map indexed by partition and path. */
	public Map<PartitionAndPath, MultiFileRangeCoverageInfo> getCoverageInfos(List<String> keys) throws StorageException {
		Map<PartitionAndPath, MultiFileRangeCoverageInfo> infos = new HashMap<>();
		// Values come back aligned by position with the keys, so index i pairs them.
		List<byte[]> serializedData = store.getWithStrings(keys);
		for (int i = 0; i < keys.size(); i++) {
			String rawKey = keys.get(i);
			// The partition-list entry is bookkeeping, not coverage data.
			if (rawKey.equals("#-#partition-list#-#")) {
				continue; // partition key, ignore it
			}
			MultiFileRangeCoverageInfo info = (MultiFileRangeCoverageInfo) StorageUtils.deserialize(serializedData.get(i));
			// Entries that deserialize to null are left out of the map.
			if (info != null) {
				infos.put(convertKeyToPartitionAndPath(rawKey), info);
			}
		}
		return infos;
	}

	/** Removes coverage data for the given keys. */
	public void removeCoverage(List<String> keys) throws StorageException {
		store.removeWithStrings(keys);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// Partitions of branches absent from the map are kept. Only commits strictly after the
		// branch's timestamp are removed.
		List<CommitDescriptor> commitsToRemove = getPartitions().stream()
				.map(TemporaryTestwiseCoverageIndex::convertPartitionToCommit)
				.filter(commit -> timestampByBranch.containsKey(commit.getBranchName()))
				.filter(commit -> commit.getTimestamp() > timestampByBranch.get(commit.getBranchName()))
				.collect(Collectors.toList());
		for (CommitDescriptor commitDescriptor : commitsToRemove) {
			// Prefix removal drops all partitions and paths stored under that commit.
			store.removeByPrefix(StringUtils.stringToBytes(commitDescriptor.toString()));
		}

	}

	private static CommitDescriptor convertPartitionToCommit(String key) {
		// the first part of a partition's key is the string representation of its commit
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
		CCSMAssert.isTrue(parts.length == 2, "Invalid key given " + key);
		return CommitDescriptor.fromStringRepresentation(parts[0]);
	}

	/** Splits the key back into {@link PartitionAndPath}. */
	protected static PartitionAndPath convertKeyToPartitionAndPath(String key) {
		// Keys are commit, partition and path. Limit 3 keeps separators inside the path, and the
		// commit part is dropped.
		String[] parts = KEY_SEPARATOR_PATTERN.split(key, 3);
		CCSMAssert.isTrue(parts.length == 3, "Invalid key given " + key);
		return new PartitionAndPath(parts[1], parts[2]);
	}
}
