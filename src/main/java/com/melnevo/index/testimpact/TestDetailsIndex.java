package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index from the test ID to the details of that test.
 *
 * Backed by a branched index so that test details from different branches can't interfere with each other.
 */
@AIndex(name = TestDetailsIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class TestDetailsIndex extends PartitionedIndexBase<TestDetails> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "test-details";

	/**
	 * Constructor.
	 */
	public TestDetailsIndex(IStore store) {
		super(store);
	}

	/** Gets all TestDetails from the specified partition, filtered for keys with the uniformPathPrefix */
	public List<TestDetails> getAllTestDetails(String partition, String uniformPathPrefix) throws StorageException {
		return getAllTestDetails(Collections.singleton(partition), uniformPathPrefix);
	}

	/** Gets all TestDetails from the specified partitions, filtered for keys with the uniformPathPrefix */
	public List<TestDetails> getAllTestDetails(Set<String> partition, String uniformPathPrefix) throws StorageException {
		ArrayList<byte[]> keys = getAllKeysInPartitions(partition, uniformPathPrefix);
		return StorageUtils.deserializeValues(store.get(keys));
	}

	// Keys from all partitions go into one list in the set's iteration order.
	private ArrayList<byte[]> getAllKeysInPartitions(Set<String> partitions, String uniformPathPrefix)
			throws StorageException {
		ArrayList<byte[]> keys = new ArrayList<>();
		for (String partition : partitions) {
			store.scan(makeKey(partition, uniformPathPrefix), new KeyCollectingCallback(keys));
		}
		return keys;
	}

	/** Gets TestDetails for a list of uniformPaths */
	public List<TestDetails> getTestDetails(String partition, List<String> uniformPaths) throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/** Gets TestDetails for a list of PartitionAndPath */
	public List<TestDetails> getTestDetails(List<PartitionAndPath> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/** Gets a map of external IDs to uniform paths for the given partition */
	public Map<String, String> getExternalIdToUniformPathMap(String partition) throws StorageException {
		// An empty prefix collects every key in the partition.
		ArrayList<byte[]> keys = getAllKeysInPartitions(Collections.singleton(partition), "");
		List<TestDetails> list = StorageUtils.deserializeValues(store.get(keys));
		HashMap<String, String> map = new HashMap<>();
		for (TestDetails testDetails : list) {
			// If two tests share an external ID, the later one overwrites the earlier.
			map.put(testDetails.externalId, testDetails.internalId);
		}
		return map;
	}

	/**
	 * Set TestDetails for multiple filePaths
	 * Also implicitly sets lastChangedTimestamp to the current timestamp of commitDescriptor
	 */
	public void setTestDetails(String partition, CommitDescriptor commit, String pathPrefix,
			PairList<String, TestDetails> uniformPathsAndTestDetails) throws StorageException {
		// The partition is registered before any values are written under it.
		addPartition(partition);
		// This must run first: the given list is treated as the complete set of tests below
		// pathPrefix, and anything missing from it is deleted.
		removeNoLongerExistingTests(partition, pathPrefix, uniformPathsAndTestDetails);
		PairList<String, TestDetails> uniformPathsAndTestDetailsToUpdate = new PairList<>();
		// Previous values are aligned by index with the input pairs.
		List<TestDetails> previousValues = getValues(partition, uniformPathsAndTestDetails.extractFirstList());

		for (int i = 0; i < uniformPathsAndTestDetails.size(); i++) {
			String uniformPath = uniformPathsAndTestDetails.getFirst(i);
			TestDetails testDetails = uniformPathsAndTestDetails.getSecond(i);
			TestDetails predecessor = previousValues.get(i);

			// The incoming TestDetails objects are modified in place.
			testDetails.lastChangedTimestamp = commit.getTimestamp();
			// Only details that differ from the stored ones are written back.
			if (!testDetails.equals(predecessor)) {
				uniformPathsAndTestDetailsToUpdate.add(uniformPath, testDetails);
			}
		}
		setValues(partition, uniformPathsAndTestDetailsToUpdate);
	}

	/**
	 * Removes all tests below the path prefix of the partition that are not contained in the given updated list.
	 */
	private void removeNoLongerExistingTests(String partition, String pathPrefix,
			PairList<String, TestDetails> uniformPathsAndTestDetails) throws StorageException {
		ArrayList<byte[]> existingKeys = new ArrayList<>();
		store.scan(makeKey(partition, pathPrefix), new KeyCollectingCallback(existingKeys));

		List<byte[]> keysToRemove = new ArrayList<>();
		HashSet<String> keysToInsert = new HashSet<>(uniformPathsAndTestDetails.extractFirstList());
		for (byte[] existingKey : existingKeys) {
			// Existing keys are matched on uniform path only.
			if (!keysToInsert.contains(convertKeyToPartitionAndPath(StringUtils.bytesToString(existingKey)).getUniformPath())) {
				keysToRemove.add(existingKey);
			}
		}

		store.remove(keysToRemove);
	}
}
