package org.solmerio.engine.persistence.store.branched;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Read-only view of a branched store at one commit: a key has the value
 * written in the newest commit of the chain from this commit over its
 * parents. Raw entry values are encoded: an empty value is a tomb stone (the
 * key was removed in that commit), a value of 1 to 19 bytes is the value
 * itself, and a value of 20 bytes is the SHA-1 digest of a value stored once
 * under {@link BranchedStoreUtils#DATA_PREFIX} + digest (deduplication).
 */
public class BranchCommitReadingStore implements IStore {

	/** Length of the digest of deduplicated values. */
	private static final int DIGEST_LENGTH = 20;

	/** The raw store. */
	protected final IStore rawStore;

	/** The commit chain, newest first (empty if there is no commit to read). */
	private final List<byte[]> commitChain = new ArrayList<>();

	/**
	 * Constructor.
	 * 
	 * @param commitName
	 *            the commit to read; <code>null</code> for an empty view.
	 */
	public BranchCommitReadingStore(IStore rawStore, byte[] commitName) throws StorageException {
		this(rawStore, commitName, null, false);
	}

	/**
	 * Constructor. If the commit does not exist yet and useGivenParent is set,
	 * the chain continues with the given parent commit.
	 */
	protected BranchCommitReadingStore(IStore rawStore, byte[] commitName, byte[] parentCommitName,
			boolean useGivenParent) throws StorageException {
		this.rawStore = rawStore;
		if (commitName == null) {
			return;
		}
		byte[] current = commitName;
		if (useGivenParent && !BranchedStoreUtils.commitExists(commitName, rawStore)) {
			commitChain.add(commitName);
			current = parentCommitName;
		}
		while (current != null) {
			BranchCommitInfo info = BranchedStoreUtils.readCommit(current, rawStore);
			if (info == null) {
				break;
			}
			commitChain.add(current);
			current = info.getParentCommitName();
		}
	}

	/** Returns the key of the entry of the key in the commit; with key <code>null</code> the prefix of all entries of the commit. */
	public static byte[] commitEntryKey(byte[] commitName, byte[] key) {
		if (key == null) {
			return ByteArrayUtils.concat(BranchedStoreUtils.ENTRY_PREFIX, commitName);
		}
		return ByteArrayUtils.concat(BranchedStoreUtils.ENTRY_PREFIX, commitName, key);
	}

	/** Returns whether the raw entry value marks a removed key. */
	public static boolean isTombStone(byte[] rawValue) {
		return rawValue.length == 0;
	}

	/** Returns whether the value is stored as it is (and not through a digest). */
	public static boolean isActualValue(byte[] value) {
		return value.length > 0 && value.length < DIGEST_LENGTH;
	}

	/** Returns the value a raw entry value stands for (<code>null</code> for a tomb stone). */
	public static byte[] resolveDataReference(byte[] rawValue, IStore rawStore) throws StorageException {
		if (isTombStone(rawValue)) {
			return null;
		}
		if (isActualValue(rawValue)) {
			return rawValue;
		}
		byte[] value = rawStore.get(dataKey(rawValue));
		if (value == null) {
			throw new StorageException("Missing deduplicated value for digest " + Arrays.toString(rawValue));
		}
		return value;
	}

	/** Returns the key of deduplicated data. */
	private static byte[] dataKey(byte[] digest) {
		return ByteArrayUtils.concat(BranchedStoreUtils.DATA_PREFIX, digest);
	}

	/**
	 * Returns the raw entry value for the value and adds the raw entries to
	 * write for it (the value itself is added under its digest if it is not
	 * stored as it is).
	 */
	protected static byte[] encodeValue(byte[] value, PairList<byte[], byte[]> dataEntries) throws StorageException {
		if (isActualValue(value)) {
			return value;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value);
			dataEntries.add(dataKey(digest), value);
			return digest;
		} catch (NoSuchAlgorithmException e) {
			throw new StorageException(e);
		}
	}

	/** Returns the commit chain, newest first. */
	protected List<byte[]> getCommitChain() {
		return commitChain;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) throws StorageException {
		if (commitChain.isEmpty()) {
			return null;
		}
		List<byte[]> entryKeys = new ArrayList<>();
		for (byte[] commitName : commitChain) {
			entryKeys.add(commitEntryKey(commitName, key));
		}
		for (byte[] rawValue : rawStore.get(entryKeys)) {
			if (rawValue != null) {
				return resolveDataReference(rawValue, rawStore);
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(get(key));
		}
		return values;
	}

	/**
	 * Collects the visible raw entries with keys from begin (inclusive) to end
	 * (exclusive, <code>null</code> for no end), by key; tomb stones included.
	 */
	private TreeMap<byte[], byte[]> collectEntries(byte[] beginKey, byte[] endKey, boolean includeValues)
			throws StorageException {
		TreeMap<byte[], byte[]> entries = new TreeMap<>(Arrays::compareUnsigned);
		for (byte[] commitName : commitChain) {
			byte[] prefix = commitEntryKey(commitName, null);
			byte[] rawBegin = ByteArrayUtils.concat(prefix, beginKey);
			byte[] rawEnd;
			if (endKey == null) {
				rawEnd = endOfPrefix(prefix);
			} else {
				rawEnd = ByteArrayUtils.concat(prefix, endKey);
			}
			IKeyValueCallback callback = (rawKey, rawValue) -> entries
					.putIfAbsent(Arrays.copyOfRange(rawKey, prefix.length, rawKey.length), rawValue);
			if (includeValues) {
				rawStore.scan(rawBegin, rawEnd, callback);
			} else {
				rawStore.scanKeys(rawBegin, rawEnd, (rawKey, rawValue) -> {
					// key scans give no values, so tomb stones are read to hide removed keys
					callback.callback(rawKey, new byte[] { 1 });
				});
			}
		}
		if (!includeValues) {
			removeTombStoneKeys(entries);
		}
		return entries;
	}

	/** Removes the keys whose newest entry is a tomb stone (for scans of keys only). */
	private void removeTombStoneKeys(TreeMap<byte[], byte[]> entries) throws StorageException {
		List<byte[]> keys = new ArrayList<>(entries.keySet());
		for (int i = 0; i < keys.size(); i++) {
			if (get(keys.get(i)) == null) {
				entries.remove(keys.get(i));
			}
		}
	}

	/**
	 * Returns the first key after all keys with the prefix, or <code>null</code>
	 * if there is none (empty prefix or only 0xFF bytes).
	 */
	private static byte[] endOfPrefix(byte[] prefix) {
		for (int i = prefix.length - 1; i >= 0; i--) {
			if (prefix[i] != (byte) 0xFF) {
				byte[] end = Arrays.copyOf(prefix, i + 1);
				end[i]++;
				return end;
			}
		}
		return null;
	}

	/** Hands the visible entries on to the callback. */
	private void deliver(TreeMap<byte[], byte[]> entries, IKeyValueCallback callback, boolean includeValues)
			throws StorageException {
		for (Entry<byte[], byte[]> entry : entries.entrySet()) {
			if (!includeValues) {
				callback.callback(entry.getKey(), null);
				continue;
			}
			byte[] value = resolveDataReference(entry.getValue(), rawStore);
			if (value != null) {
				callback.callback(entry.getKey(), value);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		deliver(collectEntries(nullToEmpty(beginKey), endKey, true), callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scan(nullToEmpty(prefix), endOfPrefixOrNull(prefix), callback);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		for (byte[] prefix : prefixes) {
			scan(prefix, callback);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		deliver(collectEntries(nullToEmpty(beginKey), endKey, false), callback, false);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(nullToEmpty(prefix), endOfPrefixOrNull(prefix), callback);
	}

	/** Returns the end of the keys with the prefix; <code>null</code> (no end) for an empty prefix. */
	private static byte[] endOfPrefixOrNull(byte[] prefix) {
		if (prefix == null) {
			return null;
		}
		return endOfPrefix(prefix);
	}

	/** Returns the empty key for <code>null</code>. */
	private static byte[] nullToEmpty(byte[] key) {
		if (key == null) {
			return new byte[0];
		}
		return key;
	}

	/** Throws, as this view only reads. */
	private static UnsupportedOperationException readOnly() {
		return new UnsupportedOperationException("Read-only view of a branched store; write with a write timestamp");
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		throw readOnly();
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return rawStore.obtainLock(name);
	}
}
