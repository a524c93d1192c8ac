/*
 * Maps any number of named stores onto one LevelDB database by putting the store name's UTF-8
 * bytes and a zero byte in front of every key. Each LevelDBStore adds its prefix on every read and
 * write and strips it again from the keys it hands to scan callbacks, so callers only ever see
 * store-local keys. Locks are named store name, "/" and lock name, and all of them come from one
 * local lock provider. Batched puts and removals go through a LevelDB WriteBatch, so the whole
 * batch reaches the database in a single write. All stores share the one database that close
 * shuts.
 */
package org.solmerio.engine.persistence.store.leveldb;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBException;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.WriteBatch;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.BatchHandlingStoreBase;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Storage system in one LevelDB database in a directory (pure-Java LevelDB).
 * The key <code>k</code> of store <code>s</code> is stored as <code>s</code>
 * (UTF-8), a zero byte and <code>k</code>.
 */
public class LevelDBStorageSystem extends StorageSystemBase {

	/** The database. */
	private final DB db;

	/** Lock provider of the stores. */
	private final ILockProvider lockProvider = new LocalLockProvider();

	/**
	 * Constructor.
	 * 
	 * @param dir
	 *            the directory of the database.
	 * @param cacheSizeMB
	 *            the size of the block cache in MB.
	 */
	public LevelDBStorageSystem(File dir, int cacheSizeMB) throws StorageException {
		ensureStorageDirectory(dir);
		// The cache size is given in bytes; the 1024L makes the product a long, so large sizes
		// cannot overflow an int, e.g. 512 MB gives 536870912 bytes.
		Options options = new Options().createIfMissing(true).cacheSize(cacheSizeMB * 1024L * 1024);
		try {
			db = Iq80DBFactory.factory.open(dir, options);
		} catch (IOException | DBException e) {
			throw new StorageException("Could not open LevelDB database in " + dir, e);
		}
	}

	/** Returns the prefix of the keys of the store. */
	private static byte[] storePrefix(String storeName) {
		// The zero byte ends the name, so store "ab" gets the prefix "ab" plus 0, which is not a
		// prefix of the keys of store "abc" (those start "abc" plus 0).
		return ByteArrayUtils.concat(StringUtils.stringToBytes(storeName), new byte[] { 0 });
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String storeName) {
		// Each call returns a new view that holds nothing but the prefix, so two views of the same
		// name read and write the same keys.
		return new LevelDBStore(storePrefix(storeName),
				lockName -> lockProvider.obtainLock(storeName + "/" + lockName));
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		// The empty prefix is relative to the store, so only keys under this store's prefix are
		// removed.
		openStore(storeName).removeByPrefix(new byte[0]);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws StorageException {
		try {
			db.close();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** A store: the keys of the database with the store's prefix. */
	private class LevelDBStore extends BatchHandlingStoreBase {

		/** The prefix of the store's keys. */
		private final byte[] prefix;

		/** Constructor. */
		public LevelDBStore(byte[] prefix, ILockProvider lockProvider) {
			super(lockProvider);
			this.prefix = prefix;
		}

		/** Returns the database key of the key. */
		private byte[] dbKey(byte[] key) {
			return ByteArrayUtils.concat(prefix, key);
		}

		/** {@inheritDoc} */
		@Override
		public byte[] get(byte[] key) throws StorageException {
			try {
				return db.get(dbKey(key));
			} catch (DBException e) {
				throw new StorageException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void put(byte[] key, byte[] value) throws StorageException {
			try {
				db.put(dbKey(key), value);
			} catch (DBException e) {
				throw new StorageException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
			try (WriteBatch batch = db.createWriteBatch()) {
				for (int i = 0; i < keysValues.size(); i++) {
					// Keys are prefixed here; nothing reaches the database until db.write below.
					batch.put(dbKey(keysValues.getFirst(i)), keysValues.getSecond(i));
				}
				db.write(batch);
			} catch (IOException | DBException e) {
				throw new StorageException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void remove(byte[] key) throws StorageException {
			try {
				db.delete(dbKey(key));
			} catch (DBException e) {
				throw new StorageException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void remove(List<byte[]> keys) throws StorageException {
			try (WriteBatch batch = db.createWriteBatch()) {
				for (byte[] key : keys) {
					batch.delete(dbKey(key));
				}
				db.write(batch);
			} catch (IOException | DBException e) {
				throw new StorageException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue)
				throws StorageException {
			byte[] dbEnd;
			if (endKey == null) {
				// Without an end key, the end is derived from the store prefix so the scan does
				// not run on into the keys of other stores.
				dbEnd = generateEndKey(prefix);
			} else {
				dbEnd = dbKey(endKey);
			}
			try (DBIterator iterator = db.iterator()) {
				// Seeking to prefix plus begin key starts inside this store, even for an empty
				// begin key.
				for (iterator.seek(dbKey(beginKey)); iterator.hasNext();) {
					Entry<byte[], byte[]> entry = iterator.next();
					// The unsigned comparison matches the bytewise order in which LevelDB iterates
					// keys by default.
					if (dbEnd != null && Arrays.compareUnsigned(entry.getKey(), dbEnd) >= 0) {
						break;
					}
					// Key-only scans get an empty array, not null, as the value.
					byte[] value = new byte[0];
					if (includeValue) {
						value = entry.getValue();
					}
					// Removes the store prefix so the callback gets the key as it was written.
					callback.callback(Arrays.copyOfRange(entry.getKey(), prefix.length, entry.getKey().length), value);
				}
			} catch (IOException | DBException e) {
				throw new StorageException(e);
			}
		}
	}
}
