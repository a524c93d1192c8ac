package org.solmerio.engine.persistence.store.rocksdb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StorageSystemBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompactionStyle;
import org.rocksdb.DBOptions;
import org.rocksdb.DBOptionsInterface;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

/**
 * Storage system using <a href="http://rocksdb.org/">RocksDB</a>
 */
public class RocksDBStorageSystem extends StorageSystemBase {

	/** Options, specifically for creating the database */
	private final Options options = new Options();
	/** Options used while running */
	private final DBOptions dbOptions = new DBOptions();

	/** The database */
	private final RocksDB db;

	/** Options for the individual column families, i.e., stores */
	private final ColumnFamilyOptions columnOptions = new ColumnFamilyOptions();

	/** Mapping store names to column families */
	private final Map<String, ColumnFamilyHandle> columnFamilyMapping = new HashMap<>();

	/** Lock provider */
	private final ILockProvider lockProvider = new LocalLockProvider();

	/**
	 * Constructor.
	 * 
	 * @param dir
	 *            the directory in which the database (i.e., a set of files) is
	 *            stored.
	 * @param cacheSizeMB
	 *            the size of the block cache in MB.
	 * 
	 * @throws StorageException
	 *             if a problem occurs. See cause exception for details.
	 */
	public RocksDBStorageSystem(File dir, int cacheSizeMB) throws StorageException {

		ensureStorageDirectory(dir);

		// Both option objects get the same settings: options is used for listing column families,
		// dbOptions for opening.
		setDefaultSettings(dbOptions);
		setDefaultSettings(options);

		// leveled compaction
		columnOptions.setCompactionStyle(CompactionStyle.LEVEL).setTableFormatConfig(
				new BlockBasedTableConfig().setBlockCacheSize(cacheSizeMB * 1024L * 1024)
						.setFilter(new BloomFilter(10, true)));

		// Level sizing assumes a project of 30G. With a multiplier of 10 and 7 levels, the base is
		// 30G / 10^7, about 3 KB.
		long estimatedProjectSizeByte = FileSystemUtils.parseDataSize("30G");
		long estimatedLevel1Size = Math
				.round(estimatedProjectSizeByte / Math.pow(columnOptions.maxBytesForLevelMultiplier(),
						columnOptions.numLevels()));
		columnOptions.setMaxBytesForLevelBase(estimatedLevel1Size);
		// Dynamic level bytes lets RocksDB size the levels from the actual data instead of the
		// fixed base alone.
		columnOptions.setLevelCompactionDynamicLevelBytes(true);

		try {
			// Every existing column family must be passed to open, so they are listed from disk
			// first.
			List<byte[]> columnFamilies = prepareColumnFamilies(dir);
			List<ColumnFamilyDescriptor> descriptors = CollectionUtils.map(columnFamilies,
					name -> new ColumnFamilyDescriptor(name, columnOptions));
			List<ColumnFamilyHandle> handles = new ArrayList<>();
			db = RocksDB.open(dbOptions, dir.getAbsolutePath(), descriptors, handles);
			// open fills handles in the same order as descriptors, so index i pairs each name with
			// its handle.
			for (int i = 0; i < handles.size(); i++) {
				columnFamilyMapping.put(StringUtils.bytesToString(columnFamilies.get(i)), handles.get(i));
			}

		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Sets common DBs settings which is shared between {@link #options} and
	 * {@link #dbOptions} since both interfaces do not extend one another.
	 */
	private static void setDefaultSettings(DBOptionsInterface options) {
		// database will be created if it is missing
		options.setCreateIfMissing(true);

		// column family will be created if missing
		options.setCreateMissingColumnFamilies(true);

		// disable log file archiving
		options.setWalTtlSeconds(0L);

		// disable size-based purging of log files
		options.setWalSizeLimitMB(0L);

		// dump statistics every 60 seconds
		options.setStatsDumpPeriodSec(60);

		// lower junk due to log file archiving
		options.setMaxTotalWalSize(50 * 1048576L); // 50MB
	}

	/**
	 * When reopening an existing database, we have to provide values for all
	 * existing column families. When creating a new database, only the default
	 * column family is used.
	 */
	private List<byte[]> prepareColumnFamilies(File dir) throws RocksDBException {
		List<byte[]> columnFamilies = RocksDB.listColumnFamilies(options, dir.getAbsolutePath());
		if (columnFamilies.isEmpty()) {
			// A fresh database has only the column family named "default".
			return Collections.singletonList(StringUtils.stringToBytes("default"));
		}
		return columnFamilies;
	}

	@Override
	public void close() {
		// Column family handles are closed before the database and the database before its
		// options, since each depends on the next.
		for (ColumnFamilyHandle handle : columnFamilyMapping.values()) {
			handle.close();
		}
		db.close();
		dbOptions.close();
		options.close();
		columnOptions.close();
	}

	@Override
	public IStore openStore(String storeName) throws StorageException {
		final ColumnFamilyHandle handle;
		// The check and the creation happen under one lock, so concurrent calls never create the
		// same column family twice.
		synchronized (columnFamilyMapping) {
			if (columnFamilyMapping.containsKey(storeName)) {
				handle = columnFamilyMapping.get(storeName);
			} else {
				handle = createNewColumnFamily(storeName);
			}
		}
		// Lock names are prefixed with the store name, so equal lock names in different stores do
		// not block each other.
		return new RocksDBStore(db, handle, lockName -> lockProvider.obtainLock(storeName + "/" + lockName));
	}

	/**
	 * Create a new column family and add it to mapping if successful.
	 * 
	 * @throws StorageException
	 *             if {@link RocksDBException} occurs.
	 */
	private ColumnFamilyHandle createNewColumnFamily(String storeName) throws StorageException {
		ColumnFamilyDescriptor descriptor = new ColumnFamilyDescriptor(StringUtils.stringToBytes(storeName),
				columnOptions);
		final ColumnFamilyHandle handle;
		try {
			handle = db.createColumnFamily(descriptor);
			// The mapping is updated only after creation succeeds, so a failure leaves it
			// unchanged.
			columnFamilyMapping.put(storeName, handle);
			return handle;
		} catch (RocksDBException e) {
			throw new StorageException("Could not create new column family:" + storeName, e);
		}
	}

	@Override
	public void removeStore(String name) throws StorageException {
		final ColumnFamilyHandle handle;
		synchronized (columnFamilyMapping) {
			// The entry leaves the mapping under the lock, but the drop runs outside it. An
			// unknown name is ignored.
			handle = columnFamilyMapping.remove(name);
			if (handle == null) {
				return;
			}
		}
		try {
			db.dropColumnFamily(handle);
		} catch (IllegalArgumentException | RocksDBException e) {
			throw new StorageException("Error dropping partition " + name, e);
		}
	}

}
