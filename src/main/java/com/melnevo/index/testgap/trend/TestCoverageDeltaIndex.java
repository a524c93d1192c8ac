package com.melnevo.index.testgap.trend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index storing the uniform paths of files for each partition and timestamp for which
 * new coverage was observed in a single commit.
 */
@AIndex(name = TestCoverageDeltaIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class TestCoverageDeltaIndex extends IndexBase implements IProjectIndex {

	/** The index name */
	public static final String INDEX_NAME = "test-delta";

	/** Marker value, indicates a tested file. */
	private static final byte[] TESTED_MARKER_VALUE = new byte[] { 0 };

	/**
	 * Constructor
	 */
	public TestCoverageDeltaIndex(IStore store) {
		super(store);
	}

	/** Constructs the key for the index */
	private static byte[] makeKey(long timestamp, String partition, String uniformPath) {
		// Key is the 8-byte timestamp followed by "partition#!#uniformPath". The fixed-width
		// leading timestamp allows time-range scans and per-timestamp prefix removal, and it is
		// why the getters skip 8 bytes.
		return ByteArrayUtils.concat(ByteArrayUtils.longToByteArray(timestamp),
				StringUtils.stringToBytes(partition + "#!#" + uniformPath));
	}

	/** Returns the partition stored in the key */
	private static String getPartition(byte[] key) {
		// This relies on KEY_SEPARATOR_PATTERN matching the "#!#" written by makeKey.
		String suffix = StringUtils.bytesToString(Arrays.copyOfRange(key, 8, key.length));
		return PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(suffix)[0];
	}

	/** Returns the uniform path stored in the key */
	private static String getUniformPath(byte[] key) {
		String suffix = StringUtils.bytesToString(Arrays.copyOfRange(key, 8, key.length));
		// A separator inside the uniform path would truncate the returned path.
		return PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(suffix)[1];
	}

	/** Returns the timestamp stored in the key */
	private static long getTimestamp(byte[] key) {
		return ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, 0, Long.BYTES));
	}

	/** Marks the given file of the given test partition as covered at the commit's timestamp. */
	public void addCoveredFile(CommitDescriptor commit, String partition, String uniformPath) throws StorageException {
		store.put(makeKey(commit.getTimestamp(), partition, uniformPath), TESTED_MARKER_VALUE);
	}

	/** Marks the given files of the given partitions as covered at the commit's timestamp. */
	public void addCoveredFiles(CommitDescriptor commit,
			PairList<String, String> partitionAndUniformPaths) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		partitionAndUniformPaths
				.forEach((partition, uniformPath) -> keysValues.add(
						makeKey(commit.getTimestamp(), partition, uniformPath),
						TESTED_MARKER_VALUE));
		store.put(keysValues);
	}

	/** Removes all entries stored for the commit's timestamp. */
	public void removeEntry(CommitDescriptor commit) throws StorageException {
		// This removes the entries of every partition stored at that timestamp.
		store.removeByPrefix(ByteArrayUtils.longToByteArray(commit.getTimestamp()));
	}

	/** Returns the covered files at the given timestamp in the given partitions below the path prefix. */
	public List<String> getCoveredFilesForPartitionsAndPathPrefix(long commitTimestamp, List<String> partitions,
			String pathPrefix)
			throws StorageException {
		// The path prefix is part of the scan prefix, so only paths starting with it match. An
		// empty prefix returns the whole partition.
		List<byte[]> prefixes = CollectionUtils.map(partitions, partition -> makeKey(commitTimestamp, partition, pathPrefix));
		List<String> uniformPaths = new ArrayList<>();
		store.scan(prefixes, (key, value) -> {
			// The lock keeps the shared list consistent if the store invokes the callback from
			// more than one thread.
			synchronized (uniformPaths) {
				uniformPaths.add(getUniformPath(key));
			}
		});
		return uniformPaths;
	}

	/** Returns summary statistics of the coverage timestamps per partition for files below the path prefix. */
	public Map<String, LongSummaryStatistics> getTestSummaryStatistics(long beginTimestamp, long endTimestamp,
			List<String> partitions,
			String pathPrefix) throws StorageException {
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);
		// Every requested partition is preset, so one without hits still appears with a count of
		// 0. Duplicate names make toMap throw IllegalStateException.
		Map<String, LongSummaryStatistics> result = partitions.stream().collect(Collectors
				.toMap(partitionName -> partitionName,
						partitionName -> new LongSummaryStatistics()));
		// The path and partition filters run after the scan, so every key in the time range is
		// read.
		store.scan(beginKey, endKey, (key, value) -> {
			String partition = getPartition(key);
			String uniformPath = getUniformPath(key);
			synchronized (result) {
				if (uniformPath.startsWith(pathPrefix) && result.containsKey(partition)) {
					// Each matching file entry adds its timestamp. For example, entries at 100 and
					// 300 give count 2, min 100 and max 300.
					result.get(partition).accept(getTimestamp(key));
				}
			}
		});
		return result;
	}

	/**
	 * Same functionality as {@link #getTestSummaryStatistics(long, long, List, String)} but then
	 * summary statistics for all found partitions.
	 */
	public LongSummaryStatistics getTestSummaryStatistics(long beginTimestamp, long endTimestamp, String pathPrefix)
			throws StorageException {
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);
		LongSummaryStatistics result = new LongSummaryStatistics();
		// A file covered in two partitions is counted twice.
		store.scan(beginKey, endKey, (key, value) -> {
			String uniformPath = getUniformPath(key);
			synchronized (result) {
				if (uniformPath.startsWith(pathPrefix)) {
					result.accept(getTimestamp(key));
				}
			}
		});
		return result;
	}
}
