package com.melnevo.index.code_change;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that associates statement hashes of regions with the regions'
 * qualified names. The keys are of form <code>
 * key = branch + parentBranch + statementHash + qualifiedName</code> and the
 * values are the frequencies of the statement hash within the region. Scanning
 * by hash prefix can then be used to identify regions sharing statements.
 */
public class MatchRegionCloneIndex extends IndexBase
		implements
			IRollbackableIndex {

	/** The index name */
	public static final String INDEX_NAME = "match-region-clones";

	/** Maximum penalty for a match to be considered valid */
	private static final int MAX_DISTANCE_THRESHOLD = 4;

	/**
	 * The constructor
	 */
	public MatchRegionCloneIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void clear(String branch) throws StorageException {
		// With no parent, the prefix is branch + "#!#". That prefix also covers the keys of every
		// parent branch and the creation timestamp key, so all of them are removed.
		store.removeByPrefix(getBranchPrefix(branch, null));
	}

	/** Gets the branch prefix */
	private static byte[] getBranchPrefix(String branchName, String parentBranch) {
		String actualParentName = "";
		if (parentBranch != null) {
			// For example, branch "main" with parent "dev" gives "main#!#dev#!#", and with no
			// parent it gives "main#!#".
			actualParentName = parentBranch + "#!#";
		}

		return StringUtils.stringToBytes(branchName + "#!#" + actualParentName);
	}

	/** Gets the stored creation timestamp of the branch */
	private Long getCurrentTimestamp(String branchName)
			throws StorageException {
		byte[] serialized = store.getWithString(makeTimestampKey(branchName));
		return (Long) StorageUtils.deserialize(serialized);
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> commitByBranch)
			throws StorageException {
		for (String branch : commitByBranch.keySet()) {
			Long existingCreationTimestamp = getCurrentTimestamp(branch);
			Long rollbackCreationTimestamp = commitByBranch.get(branch);
			// Branches without a stored timestamp are left alone. The branch is cleared only when
			// its stored timestamp is strictly newer than the rollback timestamp.
			if (existingCreationTimestamp != null && existingCreationTimestamp > rollbackCreationTimestamp) {
				clear(branch);
			}
		}
	}

	/** Insert into this index a method */
	public void insertRegion(String branch, String parentBranch,
			MatchRegion region) throws StorageException {
		store.put(getKeyValuesForRegion(branch, parentBranch, region));
	}

	/** Remove from this index a method */
	public void removeRegion(String branch, String parentBranch,
			MatchRegion method) throws StorageException {
		// The keys are recomputed from the region's current statement hashes and qualified name,
		// so both must be the same as when the region was inserted.
		List<byte[]> keys = getKeyValuesForRegion(branch, parentBranch, method)
				.extractFirstList();
		store.remove(keys);
	}

	/** Gets the associated key value pairs for a method */
	private static PairList<byte[], byte[]> getKeyValuesForRegion(
			String branch, String parentBranch, MatchRegion method) {
		CCSMAssert.isTrue(method.hasContent(),
				"Region must have content!");

		byte[] qualifiedName = StringUtils
				.stringToBytes(method.getQualifiedName());

		PairList<byte[], byte[]> keysValues = new PairList<>();

		CounterSet<MD5Digest> statementHashes = method.getContent()
				.getStatementHashes();

		byte[] branchPrefix = getBranchPrefix(branch, parentBranch);
		for (MD5Digest identifier : statementHashes.getKeys()) {
			// The key is the branch prefix, then the 16-byte statement digest, then the qualified
			// name. The value is the hash's frequency stored as a long.
			keysValues.add(
					ByteArrayUtils.concat(branchPrefix, identifier.getBytes(),
							qualifiedName),
					ByteArrayUtils
							.longToByteArray(statementHashes.getValue(identifier)));
		}
		return keysValues;
	}

	/** Finds the best matching method if one exists */
	public String getBestMatchingRegionName(String branch, String parentBranch,
			MatchRegion region) throws StorageException {
		CCSMAssert.isTrue(region.hasContent(),
				"Region must have content!");

		CounterSet<MD5Digest> statementHashes = region.getContent()
				.getStatementHashes();

		byte[] branchPrefix = getBranchPrefix(branch, parentBranch);

		// Holds the sum of the frequencies of the hashes scanned so far. A name first found at a
		// later hash missed all of these.
		int priorPenalty = 0;
		PenaltyCalculatingKeyValueCallback callback = new PenaltyCalculatingKeyValueCallback(
				branchPrefix.length);
		for (MD5Digest identifier : statementHashes.getKeys()) {
			int expectedFrequency = statementHashes.getValue(identifier);
			callback.setParameters(expectedFrequency, priorPenalty);
			// For example, hashes A (frequency 2) and B (frequency 3): a name found only under B
			// with frequency 3 starts at penalty 0 + 2 = 2.
			priorPenalty += expectedFrequency;

			store.scan(
					ByteArrayUtils.concat(branchPrefix, identifier.getBytes()),
					callback);
			// Exceptions raised inside the scan callback are collected there and rethrown after
			// each scan.
			callback.throwCaughtException();
		}

		// Returns null when no name stays within MAX_DISTANCE_THRESHOLD.
		return callback.getBestValidMatch();
	}

	/** {@inheritDoc} */
	@Override
	public void setCurrentCommit(CommitDescriptor commit)
			throws StorageException {
		String branchName = commit.getBranchName();
		long creationTimestamp = commit.getTimestamp();
		store.putWithString(makeTimestampKey(branchName),
				StorageUtils.serialize(creationTimestamp));
	}

	/** Gets the timestamp key */
	private static String makeTimestampKey(String branchName) {
		return branchName + "#!#" + "creation-timestamp";
	}

	/** A callback that populates a shared penalty counter */
	private static class PenaltyCalculatingKeyValueCallback
			extends
			ExceptionHandlingKeyValueCallbackBase {

		/**
		 * This is mutable across method calls as it will only ever grow
		 */
		private final CounterSet<String> penalty = new CounterSet<>();

		/** The frequency of the current statement hash in the searched region */
		private int expectedFrequency;

		/** The penalty brought by previously scanned statement hashes */
		private int accumulatedPenalty;

		/** Where the prefix ends */
		private int keyPrepixLength;

		/** The constructor */
		public PenaltyCalculatingKeyValueCallback(
				int branchPrefixBytesLength) {
			// The prefix consists of the branch prefix and the 16 byte MD5 hash
			this.keyPrepixLength = branchPrefixBytesLength + 16;
		}

		/** Set the parameters */
		public void setParameters(int expectedFrequency,
				int accumulatedPenalty) {
			this.expectedFrequency = expectedFrequency;
			this.accumulatedPenalty = accumulatedPenalty;
		}

		/** {@inheritDoc} */
		@Override
		protected void callbackWithException(byte[] key,
				byte[] value) {
			// The name is the rest of the key after the branch prefix and the digest. This only
			// holds if the callback was built with the same prefix length that is scanned.
			String qualifiedName = StringUtils
					.bytesToString(Arrays.copyOfRange(key, keyPrepixLength,
							key.length));

			int frequency = (int) ByteArrayUtils.byteArrayToLong(value);
			int actualPenalty = Math.abs(frequency - expectedFrequency);

			if (penalty.contains(qualifiedName)) {
				if (actualPenalty > 0) {
					penalty.inc(qualifiedName, actualPenalty);
				}
			} else {
				// A name seen for the first time missed all previously scanned
				// hashes, so it starts with the accumulated penalty
				if (actualPenalty + accumulatedPenalty <= MAX_DISTANCE_THRESHOLD) {
					// A name whose starting penalty already exceeds the threshold is never
					// recorded, so later hashes cannot bring it back.
					penalty.inc(qualifiedName, actualPenalty + accumulatedPenalty);
				}
			}
		}

		/** Gets the best match excluding errors */
		public String getBestValidMatch() {
			String match = null;
			// Starting at threshold + 1 means only totals of 4 or less qualify. On a tie, the
			// first key in iteration order wins.
			int mostPenalty = MAX_DISTANCE_THRESHOLD + 1;
			for (String key : penalty.getKeys()) {
				int actualPenalty = penalty.getValue(key);
				if (actualPenalty < mostPenalty) {
					mostPenalty = actualPenalty;
					match = key;
				}
			}
			return match;
		}

	}
}
