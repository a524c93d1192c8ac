package com.melnevo.core.migration.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Base class for batch migrations of stores that contain {@link BranchCommitInfo}s.
 * It provides
 * - caching for values that were already migrated
 * - correct handling of tombstoned values
 * - migration of the values commit by commit
 */
public abstract class BranchBasedStoreBatchMigratorBase implements IBatchStorageMigrator {
	
	/**
	 * Key used for external analysis commits.
	 */
	protected static final String EXTERNAL_ANALYSIS_COMMIT_KEY = "#-#commit#-#";

	/** The version handled by this migrator. */
	private final EStorageSystemVersion version;
	/**
	 * Whether the stores passed to {@link #migrate(IStore, IStore)} are
	 * compressing stores.
	 */
	private boolean compressingStores;
	/** The store used as the input */
	private IStore inputStore;
	/** The store used as the output */
	private IStore outputStore;
	/** Mapping from source value to target value for caching during migration */
	private final Map<ByteArrayWrapper, byte[]> migrationCache = new HashMap<>();

	/** Constructor. */
	public BranchBasedStoreBatchMigratorBase(EStorageSystemVersion version, boolean compressingStores) {
		this.version = version;
		this.compressingStores = compressingStores;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	@Override
	public void migrate(IStore input, IStore output) throws StorageException {
		// The cache is keyed by raw stored bytes of one input store, so it is emptied on every
		// call; entries left from an earlier store must not be reused for a different one.
		migrationCache.clear();

		// Both sides are wrapped the same way, so scanned values, cache keys and written values
		// are all handled in uncompressed form when compressingStores is set.
		inputStore = getCompressedStoreIfNeeded(input);
		outputStore = getCompressedStoreIfNeeded(output);

		List<byte[]> commitKeys = BranchedStoreUtils.getCommitKeys(inputStore);
		List<BranchCommitInfo> infos = new ArrayList<>();
		for (byte[] commitKey : commitKeys) {
			byte[] commitName = BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey);
			BranchCommitInfo branchInfo = BranchedStoreUtils.readCommit(commitName, inputStore);
			infos.add(branchInfo);
		}

		// make sure that migration is done in exactly correct ordering
		// to avoid having new values migrated to old branches and possibly
		// overwritten
		infos.sort((info1, info2) -> BranchedStoreUtils.parseCommitName(info1.getCommitName()).getSecond()
				.compareTo(BranchedStoreUtils.parseCommitName(info2.getCommitName()).getSecond()));

		// Each commit is fully written before the next one is read, in the sorted order above.
		for (BranchCommitInfo branchInfo : infos) {
			migrateValuesForCommit(branchInfo);
		}
	}

	/**
	 * Check if the given store should be wrapped as a {@link CompressingStore}.
	 */
	private IStore getCompressedStoreIfNeeded(IStore store) {
		if (compressingStores) {
			return new CompressingStore(store);
		} else {
			return store;
		}
	}

	/**
	 * Migrate the values for the commit. Tombstoned values are removed, values
	 * that were already migrated are taken from the cache and all other values
	 * are sent to {@link #migrate(byte[], byte[])}.
	 */
	private void migrateValuesForCommit(BranchCommitInfo branchInfo) throws StorageException {
		byte[] commitName = branchInfo.getCommitName();
		BranchCommitInsertingStore outputStoreAsInsertingStore = new BranchCommitInsertingStore(outputStore, commitName,
				branchInfo.getParentCommitName());
		
		// Buffers for the values to write to the output store
		PairList<byte[], byte[]> migratedValues = new PairList<>();
		PairList<byte[], byte[]> deduplicatedMigratedValues = new PairList<>();
		List<byte[]> deletedKeys = new ArrayList<>();

		// Scan the store for all values of the current commit.
		byte[] commitEntryKey = BranchCommitReadingStore.commitEntryKey(commitName, null);
		// Every scanned key starts with the commit entry prefix; its length is stripped to get the
		// key as seen inside the commit.
		int keyOffset = commitEntryKey.length;
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] originalKeyWithOffset, byte[] originalValue)
					throws StorageException {
				byte[] originalKey = Arrays.copyOfRange(originalKeyWithOffset, keyOffset, originalKeyWithOffset.length);

				// Tombstones are not passed to migrate; their keys are removed from this commit in
				// the output so the deletion is kept.
				if (BranchCommitReadingStore.isTombStone(originalValue)) {
					deletedKeys.add(originalKey);
					return;
				}

				ByteArrayWrapper wrappedOriginalValue = new ByteArrayWrapper(originalValue);
				// Lookup uses the raw stored bytes, before any data reference is resolved. A hit
				// is written under the full commit entry key straight to the output store,
				// bypassing the inserting store; the bytes are what cacheResult stored, either the
				// value itself or its SHA-1 digest.
				byte[] cachedResult = migrationCache.get(wrappedOriginalValue);
				if (cachedResult != null) {
					deduplicatedMigratedValues.add(BranchCommitReadingStore.commitEntryKey(commitName, originalKey),
							cachedResult);
				} else {
					byte[] migatedValue = migrateAndCache(originalKey, wrappedOriginalValue);
					// A null from migrate means the key is deleted in this commit.
					if (migatedValue == null) {
						deletedKeys.add(originalKey);
					} else {
						migratedValues.add(originalKey, migatedValue);
					}
				}
			}
		};

		inputStore.scan(commitEntryKey, callback);
		
		// Deletions and newly migrated values go through the inserting store bound to this commit
		// and its parent; cache hits were already given full keys and go to the plain output
		// store.
		outputStoreAsInsertingStore.remove(deletedKeys);
		outputStoreAsInsertingStore.put(migratedValues);
		
		outputStore.put(deduplicatedMigratedValues);
	}

	private byte[] migrateAndCache(byte[] originalKey, ByteArrayWrapper wrappedValue) throws StorageException {
		// Subclasses get the resolved value, while the cache stays keyed by the unresolved bytes.
		byte[] result = migrate(originalKey,
				BranchCommitReadingStore.resolveDataReference(wrappedValue.getBytes(), inputStore));

		// Null results are not cached, so every later occurrence of the same value calls migrate
		// again.
		if (result == null) {
			return null;
		}
		cacheResult(wrappedValue, result);
		return result;
	}

	private void cacheResult(ByteArrayWrapper key, byte[] value) {
		// Only actual values are cached as is; anything else is cached as its SHA-1 digest.
		if (BranchCommitReadingStore.isActualValue(value)) {
			// Actual values are cached as they are
			migrationCache.put(key, value);
		} else {
			// For other values only the digest of the value is cached
			migrationCache.put(key, Digester.createBinarySHA1Digest(value));
		}
	}

	/**
	 * Migrates the given value. If the intention is to delete the key from the
	 * target store, return {@code null}.
	 */
	protected abstract byte[] migrate(byte[] key, byte[] value) throws StorageException;


}
