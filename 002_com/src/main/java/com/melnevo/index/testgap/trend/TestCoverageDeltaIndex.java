package com.melnevo.index.testgap.trend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Indexes which files have been covered by tests of which partition at which timestamp.
 */
public class TestCoverageDeltaIndex extends IndexBase {

    /** Index name */
    public static final String INDEX_NAME = "test-delta";
    /**
     * Only the presence of a key matters; the value is a one-byte placeholder.
     */
    private static final byte[] TESTED_MARKER_VALUE = {0};

    /** {@inheritDoc} */
    public TestCoverageDeltaIndex(IStore store) {
        super(store);
    }

    /**
     * Key layout: 8 bytes of timestamp, then "partition#!#uniformPath". The timestamp comes first
     * so the range scans below select by time. For example, timestamp 5, partition "Unit" and path
     * "src/A.cs" give 8 timestamp bytes followed by "Unit#!#src/A.cs".
     */
    private static byte[] makeKey(long timestamp, String partition, String uniformPath) {
        return ByteArrayUtils
                .concat(ByteArrayUtils.longToByteArray(timestamp),
                        StringUtils.stringToBytes(partition + "#!#" + uniformPath));
    }

    private static String getPartition(byte[] key) {
        // Skips the 8 timestamp bytes. Element 0 is cut at the first separator, so a partition
        // name must not contain it.
        String suffix = StringUtils.bytesToString(Arrays.copyOfRange(key, 8, key.length));
        return PartitionedIndexBase.KEY_SEPARATOR_PATTERN.split(suffix)[0];
    }

    private static String getUniformPath(byte[] key) {
        String suffix = StringUtils.bytesToString(Arrays.copyOfRange(key, 8, key.length));
        // Element 1 ends at the next separator, so a path containing it would be cut short.
        return PartitionedIndexBase.KEY_SEPARATOR_PATTERN.split(suffix)[1];
    }

    private static long getTimestamp(byte[] key) {
        return ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key, 0, 8));
    }

    /**
     * Adds a mark into the index denoting that {@code uniformPath} has been covered by a test at the timestamp of
     * {@code commit}. The {@code partition} denotes the test partition.
     */
    public void addCoveredFile(CommitDescriptor commit, String partition, String uniformPath) throws StorageException {
        // Repeating the same commit timestamp, partition and path writes the same key, so
        // duplicates collapse into one entry.
        store.put(makeKey(commit.getTimestamp(), partition, uniformPath), TESTED_MARKER_VALUE);
    }

    /**
     * Returns all the paths that have been covered by any of the given test {@code partitions} at the given commit
     * timestamp. The paths are limited to the ones with the given {@code pathPrefix}.
     */
    public List<String> getCoveredFilesForPartitionsAndPathPrefix(long commitTimestamp, List<String> partitions,
            String pathPrefix) throws StorageException {

        // find all uniform paths for each one of the given partitions
        List<byte[]> prefixes = CollectionUtils.map(partitions,
                partition -> makeKey(commitTimestamp, partition, pathPrefix));

        // The scan callback locks the list, so adds from concurrent callbacks do not interleave.
        // Result order does not follow the order of partitions.
        List<String> uniformPaths = new ArrayList<>();
        // Each prefix fixes the timestamp and partition exactly and matches paths starting with
        // pathPrefix. An empty pathPrefix selects every path of that partition at that timestamp.
        store.scan(prefixes, (key, value) -> {
            synchronized (uniformPaths) {
                uniformPaths.add(getUniformPath(key));
            }
        });
        return uniformPaths;
    }

    /**
     * Returns for every given test partition the summary statistics over the timestamps of covered files with the
     * given path prefix. <br> This overload does not use an index for the partition and hence is suboptimal if the
     * result is known to refer to a single partition only.
     */
    public Map<String, LongSummaryStatistics> getTestSummaryStatistics(long beginTimestamp, long endTimestamp,
            List<String> partitions, String pathPrefix) throws StorageException {
        byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
        byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);
        // Every requested partition gets an entry, which stays empty (count 0) if nothing is
        // found.
        Map<String, LongSummaryStatistics> result = partitions.stream()
                .collect(Collectors.toMap(partitionName -> partitionName, partitionName -> new LongSummaryStatistics()));
        // The scan covers all partitions in the time range; filtering happens in memory.
        store.scan(beginKey, endKey, (key, value) -> {
            String partition = getPartition(key);
            String uniformPath = getUniformPath(key);
            synchronized (result) {
                if (uniformPath.startsWith(pathPrefix)) {
                    // Partitions not requested are skipped.
                    if (!result.containsKey(partition)) {
                        return;
                    }
                    result.get(partition).accept(getTimestamp(key));
                }
            }
        });
        return result;
    }

    /**
     * Returns the summary statistics over the timestamps of covered files with the given path prefix in the given
     * time frame, across all partitions.
     */
    public LongSummaryStatistics getTestSummaryStatistics(long beginTimestamp, long endTimestamp, String pathPrefix)
            throws StorageException {
        byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
        byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);
        LongSummaryStatistics result = new LongSummaryStatistics();
        // A file covered at several timestamps or in several partitions counts once per key.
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
