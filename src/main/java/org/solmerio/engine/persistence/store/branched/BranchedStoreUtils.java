package org.solmerio.engine.persistence.store.branched;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Layout of branched stores. A branched store holds, in its raw store:
 * <ul>
 * <li>commits: {@link #commitKey(byte[])} to the serialized
 * {@link BranchCommitInfo} (commit and parent commit name),</li>
 * <li>heads: {@link #HEAD_PREFIX} + branch name to the name of the branch's
 * newest commit,</li>
 * <li>entries: {@link BranchCommitReadingStore#commitEntryKey(byte[], byte[])}
 * to the value written in exactly that commit (see
 * {@link BranchCommitReadingStore} for the value encoding),</li>
 * <li>deduplicated data: {@link #DATA_PREFIX} + SHA-1 digest to the value.</li>
 * </ul>
 * A commit name is the branch name (UTF-8), a zero byte and the timestamp (8
 * bytes). Unbranched access uses the empty branch name.
 */
public class BranchedStoreUtils {

	/** Prefix of the commit keys. */
	/* package */ static final byte[] COMMIT_PREFIX = StringUtils.stringToBytes("#c#");

	/** Prefix of the head keys. */
	/* package */ static final byte[] HEAD_PREFIX = StringUtils.stringToBytes("#h#");

	/** Prefix of the entry keys. */
	/* package */ static final byte[] ENTRY_PREFIX = StringUtils.stringToBytes("#e#");

	/** Prefix of the keys of deduplicated data. */
	/* package */ static final byte[] DATA_PREFIX = StringUtils.stringToBytes("#d#");

	/** Separates branch name and timestamp in a commit name. */
	private static final byte BRANCH_SEPARATOR = 0;

	/** Returns the name of the commit at the timestamp on the branch (<code>null</code> for unbranched). */
	public static byte[] createCommitName(String branchName, long timestamp) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(normalizeBranch(branchName)),
				new byte[] { BRANCH_SEPARATOR }, ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Returns the branch name used in the store: the empty name for unbranched access. */
	/* package */ static String normalizeBranch(String branchName) {
		if (branchName == null) {
			return "";
		}
		return branchName;
	}

	/** Returns branch name and timestamp of a commit name. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		int branchLength = commitName.length - Long.BYTES - 1;
		String branch = StringUtils.bytesToString(Arrays.copyOfRange(commitName, 0, branchLength));
		long timestamp = ByteBuffer.wrap(commitName, branchLength + 1, Long.BYTES).getLong();
		return new Pair<>(branch, timestamp);
	}

	/** Returns the key of the commit's info. */
	public static byte[] commitKey(byte[] commitName) {
		return ByteArrayUtils.concat(COMMIT_PREFIX, commitName);
	}

	/** Returns the commit name of a commit key. */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		return Arrays.copyOfRange(commitKey, COMMIT_PREFIX.length, commitKey.length);
	}

	/** Returns branch name and timestamp of a commit key. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		return parseCommitName(extractCommitNameFromCommitKey(commitKey));
	}

	/** Returns the head key of the branch. */
	private static byte[] headKey(String branchName) {
		return ByteArrayUtils.concat(HEAD_PREFIX, StringUtils.stringToBytes(normalizeBranch(branchName)));
	}

	/** Returns whether the commit exists in the store. */
	public static boolean commitExists(byte[] commitName, IStore store) throws StorageException {
		return store.get(commitKey(commitName)) != null;
	}

	/** Returns the info of the commit or <code>null</code> if it does not exist. */
	public static BranchCommitInfo readCommit(byte[] commitName, IStore store) throws StorageException {
		return StorageUtils.deserialize(store.get(commitKey(commitName)));
	}

	/**
	 * Records the commit (if it is new) and moves the head of its branch to it
	 * if it is newer than the current head.
	 */
	/* package */ static void writeCommit(BranchCommitInfo commitInfo, IStore store) throws StorageException {
		byte[] commitName = commitInfo.getCommitName();
		if (commitExists(commitName, store)) {
			return;
		}
		store.put(commitKey(commitName), StorageUtils.serialize(commitInfo));
		Pair<String, Long> commit = parseCommitName(commitName);
		byte[] headKey = headKey(commit.getFirst());
		byte[] head = store.get(headKey);
		if (head == null || parseCommitName(head).getSecond() < commit.getSecond()) {
			store.put(headKey, commitName);
		}
	}

	/** Returns the keys of all commits. */
	public static List<byte[]> getCommitKeys(IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(COMMIT_PREFIX, new KeyCollectingCallback(keys));
		return keys;
	}

	/** Returns the keys of the commits of the branch. */
	public static List<byte[]> getCommitKeysForBranch(IStore store, String branchName) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(commitKey(ByteArrayUtils.concat(StringUtils.stringToBytes(normalizeBranch(branchName)),
				new byte[] { BRANCH_SEPARATOR })), new KeyCollectingCallback(keys));
		return keys;
	}

	/** Returns the infos of all commits. */
	public static List<BranchCommitInfo> getCommitInfos(IStore store) throws StorageException {
		return readCommitInfos(getCommitKeys(store), store);
	}

	/** Returns the infos of the commits of the branch. */
	public static List<BranchCommitInfo> getCommitInfosForBranch(IStore store, String branchName)
			throws StorageException {
		return readCommitInfos(getCommitKeysForBranch(store, branchName), store);
	}

	/** Reads the infos of the commit keys. */
	private static List<BranchCommitInfo> readCommitInfos(List<byte[]> commitKeys, IStore store)
			throws StorageException {
		return StorageUtils.deserializeValues(store.get(commitKeys));
	}

	/** Returns the keys of the branch heads. */
	public static List<byte[]> getHeadKeys(IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(HEAD_PREFIX, new KeyCollectingCallback(keys));
		return keys;
	}

	/** Returns the name of the newest commit of the branch or <code>null</code>. */
	/* package */ static byte[] getHeadCommitName(IStore store, String branchName) throws StorageException {
		return store.get(headKey(branchName));
	}

	/** Returns the timestamp of the newest commit of the branch, {@link Long#MIN_VALUE} if there is none. */
	public static long getLatestTimestampForBranch(IStore store, String branchName) throws StorageException {
		byte[] head = getHeadCommitName(store, branchName);
		if (head == null) {
			return Long.MIN_VALUE;
		}
		return parseCommitName(head).getSecond();
	}

	/** Returns the newest commit of the branch at or before the timestamp, or <code>null</code>. */
	public static BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp, IStore store)
			throws StorageException {
		byte[] head = getHeadCommitName(store, branchName);
		if (head != null && parseCommitName(head).getSecond() <= timestamp) {
			return readCommit(head, store);
		}
		byte[] newest = null;
		long newestTimestamp = Long.MIN_VALUE;
		for (byte[] commitKey : getCommitKeysForBranch(store, branchName)) {
			long commitTimestamp = parseCommitKey(commitKey).getSecond();
			if (commitTimestamp <= timestamp && (newest == null || commitTimestamp > newestTimestamp)) {
				newest = extractCommitNameFromCommitKey(commitKey);
				newestTimestamp = commitTimestamp;
			}
		}
		if (newest == null) {
			return null;
		}
		return readCommit(newest, store);
	}

	/** Rewrites the head keys from the commits in the store. */
	public static void recalculateHeadCommitPointers(IStore store) throws StorageException {
		store.remove(getHeadKeys(store));
		Map<String, byte[]> heads = new HashMap<>();
		for (byte[] commitKey : getCommitKeys(store)) {
			byte[] commitName = extractCommitNameFromCommitKey(commitKey);
			Pair<String, Long> commit = parseCommitName(commitName);
			byte[] head = heads.get(commit.getFirst());
			if (head == null || parseCommitName(head).getSecond() < commit.getSecond()) {
				heads.put(commit.getFirst(), commitName);
			}
		}
		PairList<byte[], byte[]> headEntries = new PairList<>();
		for (Entry<String, byte[]> head : heads.entrySet()) {
			headEntries.add(headKey(head.getKey()), head.getValue());
		}
		store.put(headEntries);
	}

	/**
	 * Removes the commits (with their entries) that are newer than the given
	 * timestamp of their branch, for each branch in the map.
	 */
	public static void performRollback(IStore store, Map<String, Long> timestampByBranch) throws StorageException {
		for (Entry<String, Long> rollback : timestampByBranch.entrySet()) {
			for (byte[] commitKey : getCommitKeysForBranch(store, rollback.getKey())) {
				if (parseCommitKey(commitKey).getSecond() > rollback.getValue()) {
					store.removeByPrefix(BranchCommitReadingStore.commitEntryKey(
							extractCommitNameFromCommitKey(commitKey), null));
					store.remove(commitKey);
				}
			}
		}
		recalculateHeadCommitPointers(store);
	}

	/** Replaces the raw entry values in the list by the values they stand for (see {@link BranchCommitReadingStore}). */
	public static void batchResolveDeduplicationReferences(IStore store, List<byte[]> rawValues)
			throws StorageException {
		for (int i = 0; i < rawValues.size(); i++) {
			byte[] rawValue = rawValues.get(i);
			if (rawValue != null) {
				rawValues.set(i, BranchCommitReadingStore.resolveDataReference(rawValue, store));
			}
		}
	}
}
