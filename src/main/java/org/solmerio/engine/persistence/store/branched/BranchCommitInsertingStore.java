package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * View of a branched store that writes into one commit and reads the state of
 * that commit (its own entries over those of its parents). The commit is
 * recorded with the given parent on the first write.
 */
public class BranchCommitInsertingStore extends BranchCommitReadingStore {

	/** The commit written. */
	private final byte[] commitName;

	/** The parent of the commit or <code>null</code>. */
	private final byte[] parentCommitName;

	/** Constructor. */
	public BranchCommitInsertingStore(IStore rawStore, byte[] commitName, byte[] parentCommitName)
			throws StorageException {
		super(rawStore, commitName, parentCommitName, true);
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
	}

	/** Records the commit if it is new. */
	private void ensureCommit() throws StorageException {
		BranchedStoreUtils.writeCommit(new BranchCommitInfo(commitName, parentCommitName), rawStore);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		put(PairList.from(key, value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		if (keysValues.isEmpty()) {
			return;
		}
		ensureCommit();
		PairList<byte[], byte[]> rawEntries = new PairList<>();
		PairList<byte[], byte[]> dataEntries = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			rawEntries.add(commitEntryKey(commitName, keysValues.getFirst(i)),
					encodeValue(keysValues.getSecond(i), dataEntries));
		}
		rawStore.put(dataEntries);
		rawStore.put(rawEntries);
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) throws StorageException {
		remove(List.of(key));
	}

	/** Removes the keys in this commit by writing tomb stones. */
	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		if (keys.isEmpty()) {
			return;
		}
		ensureCommit();
		PairList<byte[], byte[]> tombStones = new PairList<>();
		for (byte[] key : keys) {
			tombStones.add(commitEntryKey(commitName, key), new byte[0]);
		}
		rawStore.put(tombStones);
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		scanKeys(prefix, (key, value) -> keys.add(key));
		remove(keys);
	}
}
