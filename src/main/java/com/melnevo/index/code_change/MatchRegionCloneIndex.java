package com.melnevo.index.code_change;

import java.util.Arrays;
import java.util.Map;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Index saves match region clones.  */
public class MatchRegionCloneIndex extends IndexBase implements IRollbackableIndex {

    public static final String INDEX_NAME = "match-region-clones";

    /** used to remove false positives */
    private static final int MAX_DISTANCE_THRESHOLD = 4;

    /**
     * Creates a new {@link MatchRegionCloneIndex}.
     */
    public MatchRegionCloneIndex(IStore store) {
        super(store);
    }

    /** Removes all entries of the given branch. */
    public void clear(String branch) throws StorageException {
        store.removeByPrefix(getBranchPrefix(branch));
    }

    /** Returns the branch prefix used for all keys */
    private static byte[] getBranchPrefix(String branchTimestamp) {
        // Every key of a branch starts with this prefix, so removing by prefix clears the whole
        // branch.
        return StringUtils.stringToBytes(branchTimestamp + "#!#");
    }

    /** Clears all given branches. */
    @Override
    public void performRollback(Map<String, Long> timestampBeforeAnalysisByBranch) throws StorageException {
        // Only the branch names are used; all data of each branch is removed regardless of the
        // given timestamps.
        for (String branch : timestampBeforeAnalysisByBranch.keySet()) {
            clear(branch);
        }
    }

    /** Inserts the content of the region into the index. */
    public void insertRegion(String branch, MatchRegion region) throws StorageException {
        store.put(getKeyValuesForRegion(branch, region));
    }

    /** Removes the content of the region from the index. */
    public void removeRegion(String branch, MatchRegion region) throws StorageException {
        // Keys are rebuilt from the region's current statement hashes. The content must therefore
        // yield the same hashes as when the region was inserted, or stale keys remain.
        store.remove(getKeyValuesForRegion(branch, region).extractFirstList());
    }

    /** Returns a {@link PairList} with the available keys and values for the given region */
    private static PairList<byte[], byte[]> getKeyValuesForRegion(String branch, MatchRegion region)
            throws AssertionError {
        // Key layout is branch prefix, 16-byte MD5 digest, then qualified name. The value is how
        // often that statement occurs in the region, stored as a long.
        CCSMAssert.isTrue(region.hasContent(), "Region must have content!");

        byte[] regionKeyBytes = StringUtils.stringToBytes(region.getQualifiedName());
        PairList<byte[], byte[]> keyValuePairs = new PairList<>();

        CounterSet<MD5Digest> hashes = region.getContent().getStatementHashes();

        byte[] branchPrefix = getBranchPrefix(branch);
        for (MD5Digest key : hashes.getKeys()) {
            int value = hashes.getValue(key);
            keyValuePairs.add(ByteArrayUtils.concat(branchPrefix, key.getBytes(), regionKeyBytes),
                    ByteArrayUtils.longToByteArray(value));
        }

        return keyValuePairs;
    }

    /**
     * Returns the best matching region name for the given region on the given branch
     *
     * @return the qualified name of the match or {@code NULL} if there where no matching regions
     */
    public String getBestMatchingRegionName(String branch, MatchRegion region)
            throws StorageException {
        CCSMAssert.isTrue(region.hasContent(), "Region must have content!");
        CounterSet<MD5Digest> hashes = region.getContent().getStatementHashes();

        byte[] branchPrefix = getBranchPrefix(branch);
        // Sum of the expected counts of the hashes already scanned. A candidate first seen at a
        // later hash is charged these as missing statements.
        int accumulatedPenalty = 0;

        PenaltyCalculatingKeyValueCallback penaltyCalcCallback = new PenaltyCalculatingKeyValueCallback(
                branchPrefix.length);

        for (MD5Digest key : hashes.getKeys()) {
            int expectedFrequencyValue = hashes.getValue(key);
            penaltyCalcCallback.setParameters(expectedFrequencyValue, accumulatedPenalty);
            // Example: for hashes with counts 2, 1 and 3, a region first found at the third hash
            // with frequency 3 starts with penalty 0 + 2 + 1 = 3.
            accumulatedPenalty += expectedFrequencyValue;

            // The prefix scan visits every region on the branch that contains this statement.
            store.scan(ByteArrayUtils.concat(branchPrefix, key.getBytes()), penaltyCalcCallback);
            // Exceptions from the callback are collected during the scan and rethrown here.
            penaltyCalcCallback.throwCaughtException();
        }

        return penaltyCalcCallback.getBestValidMatch();
    }

    /** Calculates the penalties for all keys by adding them to a {@link CounterSet} */
    private static class PenaltyCalculatingKeyValueCallback extends
            ExceptionHandlingKeyValueCallbackBase {
        private int keyPrefixLength;
        private final CounterSet<String> penalty = new CounterSet<>();
        private int expectedFrequency;
        private int accumulatedPenalty;

        /** Creates a new {@link PenaltyCalculatingKeyValueCallback} */
        public PenaltyCalculatingKeyValueCallback(int branchPrefixBytesLength) {
            // the branch prefix is followed by the 16 bytes of the MD5 digest
            this.keyPrefixLength = branchPrefixBytesLength + 16;
        }

        /** Sets the parameters */
        public void setParameters(int expectedFrequencyValue, int accumulatedPenalty) {
            this.expectedFrequency = expectedFrequencyValue;
            this.accumulatedPenalty = accumulatedPenalty;
        }

        @Override
        protected void callbackWithException(byte[] key, byte[] value) throws Exception {
            // The region name is whatever follows the branch prefix and the 16 digest bytes.
            String name = StringUtils.bytesToString(Arrays.copyOfRange(key, keyPrefixLength, key.length));
            int frequencyValue = (int) ByteArrayUtils.byteArrayToLong(value);
            int currentPenalty = Math.abs(frequencyValue - expectedFrequency);

            // Known candidates accumulate the count difference even past the threshold; the final
            // selection filters those out. A first-seen candidate over the threshold is never
            // recorded.
            if (penalty.contains(name)) {
                if (currentPenalty > 0) {
                    penalty.inc(name, currentPenalty);
                }
            } else {
                currentPenalty += accumulatedPenalty;
                if (currentPenalty <= MAX_DISTANCE_THRESHOLD) {
                    // no match to be found for differences > MAX_DISTANCE_THRESHOLD
                    penalty.inc(name, currentPenalty);
                }
            }

        }

        /**
         * Returns the best match as a String or {@code NULL} if there was no match with at most a penalty of
         * {@link #MAX_DISTANCE_THRESHOLD}
         */
        public String getBestValidMatch() {
            String bestMatch = null;
            // Starting above the threshold accepts only penalties of at most 4. Because the
            // comparison is strict, the first candidate seen wins a tie.
            int bestMatchPenaltyValue = MAX_DISTANCE_THRESHOLD + 1;
            for (String key : penalty.getKeys()) {
                int value = penalty.getValue(key);
                if (value < bestMatchPenaltyValue) {
                    bestMatchPenaltyValue = value;
                    bestMatch = key;
                }
            }
            return bestMatch;
        }
    }
}
