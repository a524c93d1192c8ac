package org.solmerio.engine.persistence.store.rocksdb;

import java.util.List;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.BatchHandlingStoreBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * Persistent {@link IStore} using <a href= "http://rocksdb.org/">RocksDB</a>.
 */
public class RocksDBStore extends BatchHandlingStoreBase {

	/** Flag indicating whether static attributes have been initialized yet */
	private static boolean isInitialized = false;

	/** Read options, used when reading from the DB */
	private static ReadOptions readOptions;

	/** Write options, used when writing to the DB */
	private static WriteOptions writeOptions;

	/** The RocksDB database */
	private final RocksDB db;

	/** The column family */
	private final ColumnFamilyHandle handle;

	/** Constructor. */
	public RocksDBStore(RocksDB db, ColumnFamilyHandle handle, ILockProvider lockProvider) {
		super(lockProvider);
		initStatics();
		this.db = db;
		this.handle = handle;
	}

	/**
	 * Initializes static attributes. Does nothing if the method was already
	 * called before.
	 */
	private static synchronized void initStatics() {
		// Read and write options are shared by every store, created once and never closed here.
		if (isInitialized) {
			return;
		}

		readOptions = new ReadOptions();
		writeOptions = new WriteOptions();

		isInitialized = true;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not get null keys!");
		}

		try {
			// RocksDB returns null for a key that is not present.
			return db.get(handle, readOptions, key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// All pairs go into one batch and are applied together. The native batch is freed when the
		// try block ends.
		try (WriteBatch writeBatch = new WriteBatch()) {
			for (int i = 0; i < keysValues.size(); i++) {
				writeBatch.put(handle, keysValues.getFirst(i), keysValues.getSecond(i));
			}
			db.write(writeOptions, writeBatch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		// Removals are applied as one batch, so either all keys are removed or none.
		try (WriteBatch writeBatch = new WriteBatch()) {
			for (byte[] key : keys) {
				writeBatch.remove(handle, key);
			}
			db.write(writeOptions, writeBatch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not persist null keys!");
		}
		if (value == null) {
			throw new StorageException("Can not persist null values!");
		}

		try {
			db.put(handle, writeOptions, key, value);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		if (key == null) {
			throw new StorageException("Can not remove null keys!");
		}

		try {
			db.delete(handle, writeOptions, key);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		try (RocksIterator iterator = db.newIterator(handle, readOptions);) {
			// Iteration starts at the first key not smaller than the prefix.
			iterator.seek(prefix);

			byte[] endKey = generateEndKey(prefix);

			for (; iterator.isValid(); iterator.next()) {
				byte[] key = iterator.key();
				// The scan stops at endKey (exclusive, null for no end). Keys are sorted, so no
				// later key can match.
				if (endKey != null && !ByteArrayUtils.isLess(key, endKey, true)) {
					// end of range
					break;
				}
				// Keys are deleted one by one, so a failure leaves the earlier deletions applied.
				try {
					db.delete(handle, writeOptions, key);
				} catch (RocksDBException e) {
					throw new StorageException(e);
				}
			}

		}
	}

	@Override
	protected void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean includeValue) {
		try (RocksIterator iterator = db.newIterator(handle, readOptions)) {
			iterator.seek(beginKey);
			while (iterator.isValid()) {
				byte[] key = iterator.key();
				// A null endKey scans to the end of the column family; endKey is exclusive.
				if (endKey != null) {
					if (!ByteArrayUtils.isLess(key, endKey, true)) {
						break;
					}
				}
				// Without includeValue the callback gets an empty array, never null.
				byte[] value = new byte[0];
				if (includeValue) {
					value = iterator.value();
				}
				callback.callback(key, value);

				iterator.next();
			}
		}
	}
}
