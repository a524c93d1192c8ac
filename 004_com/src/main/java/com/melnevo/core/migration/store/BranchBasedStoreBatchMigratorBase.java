package com.melnevo.core.migration.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for migrations of the data of branch-based stores. This acts on
 * the raw key-value level of the stores.
 */
public abstract class BranchBasedStoreBatchMigratorBase implements IBatchStorageMigrator {

	/** The version of the one new schema. */
	private final EStorageSystemVersion version;

	/** Flag indicating whether the schema is using compressing stores */
	private boolean compressingStores;

	public BranchBasedStoreBatchMigratorBase(EStorageSystemVersion version, boolean compressingStores) {
		this.version = version;
		this.compressingStores = compressingStores;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	@Override
	public void migrate(IStore inputStore, IStore outputStore) throws StorageException {
		// Both stores are wrapped when the schema compresses values, so migrate() sees and writes
		// uncompressed bytes.
		inputStore = getCompressedStoreIfNeeded(inputStore);
		outputStore = getCompressedStoreIfNeeded(outputStore);
		List<byte[]> commitKeys = BranchedStoreUtils.getCommitKeys(inputStore);

		// All commit infos are read before any is written, so they can be sorted first.
		List<BranchCommitInfo> infos = new ArrayList<>();
		for (byte[] commitKey : commitKeys) {
			byte[] commitName = BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey);
			BranchCommitInfo branchInfo = BranchedStoreUtils.readCommit(commitName, inputStore);
			infos.add(branchInfo);
		}
		// Commits are inserted ordered by the numeric part of their commit names
		infos.sort((info1, info2) -> BranchedStoreUtils.parseCommitName(info1.getCommitName()).getSecond()
				.compareTo(BranchedStoreUtils.parseCommitName(info2.getCommitName()).getSecond()));
		for (BranchCommitInfo branchInfo : infos) {
			byte[] commitName = branchInfo.getCommitName();
			// Each commit gets its own inserting store bound to its name and parent, so the values
			// written below land in that commit.
			BranchCommitInsertingStore insertingStore = new BranchCommitInsertingStore(outputStore, commitName,
					branchInfo.getParentCommitName());
			migrateValuesForCommit(inputStore, commitName, insertingStore);
		}
	}

	/**
	 * Returns a new compressing wrapper when the flag is set, otherwise the given store itself.
	 */
	private IStore getCompressedStoreIfNeeded(IStore inputStore) {
		if (compressingStores) {
			return new CompressingStore(inputStore);
		}
		return inputStore;
	}

	/**
	 * Reads all values for the given commit from the given input store,
	 * migrates them individually and writes the migrated values to the
	 * insertStore.
	 */
	private void migrateValuesForCommit(IStore input, byte[] commitName, BranchCommitInsertingStore insertStore)
			throws StorageException {
		final List<byte[]> deletedKeys = new ArrayList<>();
		final PairList<byte[], byte[]> migratedValues = new PairList<>();

		byte[] commitEntryKey = BranchCommitReadingStore.commitEntryKey(commitName, null);
		// Scanned keys start with this commit prefix; stripping offset bytes gives the key as seen
		// inside the commit.
		final int offset = commitEntryKey.length;
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				byte[] originalKey = Arrays.copyOfRange(key, offset, key.length);
				// Tombstones are carried over as deletions without being passed to migrate().
				if (BranchCommitReadingStore.isTombStone(value)) {
					deletedKeys.add(originalKey);
					return;
				}
				// Data references are resolved against the input store, so migrate() always
				// receives the actual value.
				Pair<byte[], byte[]> result = migrate(originalKey,
						BranchCommitReadingStore.resolveDataReference(value, input));
				// A null result from migrate() drops the key from the migrated commit.
				if (result == null) {
					deletedKeys.add(originalKey);
				} else {
					migratedValues.add(result.getFirst(), result.getSecond());
				}
			}
		};
		input.scan(commitEntryKey, callback);

		// Deletions and puts are buffered and written only after the scan has finished.
		insertStore.remove(deletedKeys);
		insertStore.put(migratedValues);
	}

	/** Migrates the single KVP and returns the new value. */
	protected abstract Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException;
}
