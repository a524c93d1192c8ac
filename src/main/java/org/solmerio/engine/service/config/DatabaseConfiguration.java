package org.solmerio.engine.service.config;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.cassandra.CassandraStorageSystemManager;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystem;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Selects the storage backend and owns the nested Cassandra settings.
 */
public class DatabaseConfiguration {

	private static final Logger LOGGER = Logger.getLogger(DatabaseConfiguration.class);

	/** The default database backend */
	private static final String DEFAULT_DATABASE = EDatabaseType.MEMORY.name();

	/** The key used for the database parameter */
	private static final String DATABASE_KEY = "database.type";

	/** The key used to save the storage directory path */
	private static final String STORAGE_DIRECTORY_KEY = "database.directory";

	/** The default storage directory */
	private static final String DEFAULT_STORAGE_DIRECTORY = "storage";

	/** The key used to save the cache size setting */
	private static final String CACHE_SIZE_KEY = "database.cache-size";

	/** The default cache size */
	private static final String DEFAULT_CACHE_SIZE = "512";

	/** Cache size in MiB */
	private int cacheSizeMB;

	/** The database type used to store data */
	private EDatabaseType databaseType;

	/** The root directory used to store data */
	private File storageDirectory;

	/** Additional Cassandra configuration */
	private final CassandraConfiguration cassandraConfiguration = new CassandraConfiguration();

	/**
	 * Extracts database specific settings from the given parameters including
	 * cassandra parameters if applicable.
	 */
	/* package */ void readFromProperties(Properties properties) throws ConfigurationException {
		String databaseTypeName = properties.getProperty(DATABASE_KEY, DEFAULT_DATABASE);
		// Matching ignores case, so "rocksdb" and "RocksDB" both select ROCKSDB. An absent key
		// selects MEMORY.
		databaseType = EnumUtils.valueOfIgnoreCase(EDatabaseType.class, databaseTypeName);

		if (databaseType == null) {
			throw new IllegalArgumentException("Invalid database type: " + databaseTypeName
					+ ". Valid database types are " + StringUtils.concat(EDatabaseType.values(), ", ").toLowerCase());
		}
		// The path is resolved against the working directory once, at read time. A relative
		// "storage" therefore stays pinned to the directory the process was started in.
		storageDirectory = new File(properties.getProperty(STORAGE_DIRECTORY_KEY, DEFAULT_STORAGE_DIRECTORY))
				.getAbsoluteFile();
		// The value is in MiB. Negative and non-numeric values throw ConfigurationException, while
		// 0 is accepted.
		cacheSizeMB = ServerConfiguration.extractIntegerParameter(properties, CACHE_SIZE_KEY, DEFAULT_CACHE_SIZE);
		// Cassandra keys are read and validated for every database type. An invalid cassandra.*
		// value therefore aborts loading even when MEMORY, LEVELDB or ROCKSDB is selected.
		cassandraConfiguration.readFromProperties(properties);
	}
	
	/** Logs the database configuration. */
	/* package */ void logConfigSettings() {
		EDatabaseType dbType = getDatabaseType();

		LOGGER.info("Using storage: '" + dbType.getDescription() + "'");

		// In-memory storage never uses the directory, so logging it would mislead.
		if (EDatabaseType.MEMORY != dbType) {
			LOGGER.info("Using storage directory: '" + getStorageDirectory().getAbsolutePath() + "'");
		}

		LOGGER.info("Using cache size of " + getCacheSizeMB() + "MB");
		
	}

	/** Returns the configured cache size */
	public int getCacheSizeMB() {
		return cacheSizeMB;
	}

	/** Returns the database backend to use for storing data. */
	public EDatabaseType getDatabaseType() {
		return databaseType;
	}

	/** Returns the directory in which data should be stored. */
	public File getStorageDirectory() {
		return storageDirectory;
	}
	
	/** Cassandra configuration */
	public CassandraConfiguration getCassandraConfiguration() {
		return cassandraConfiguration;
	}

	/** The various database types. */
	public enum EDatabaseType {

		/** Database that stores everything in memory. */
		MEMORY("In-memory implementation without persistence (default).") {

			// Each constant builds its own provider. All of them receive the lock provider and
			// message broker, but only CASSANDRA passes the lock provider on, and none uses the
			// broker.
			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
					ILockProvider lockProvider, IMessageBroker messageBroker) throws StorageException {
				// Nothing reaches disk, so the storage directory and cache size are ignored for
				// this type.
				return new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
			}
		},

		/** Database that uses LevelDB with native bindings. */
		LEVELDB("LevelDB using native libraries.") {

			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
					ILockProvider lockProvider, IMessageBroker messageBroker) throws StorageException {
				// The file-based backends take the absolute storage directory and the cache size
				// in MiB.
				return new PartitionedStorageSystemProvider(new LevelDBStorageSystem(
						configuration.getStorageDirectory(), configuration.getCacheSizeMB()));
			}
		},

		/** Database that uses RocksDB with native bindings. */
		ROCKSDB("RocksDB using native libraries.") {
			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
					ILockProvider lockProvider, IMessageBroker messageBroker) throws StorageException {
				return new PartitionedStorageSystemProvider(
						new RocksDBStorageSystem(configuration.getStorageDirectory(), configuration.getCacheSizeMB()));
			}
		},

		/** Cassandra database communicating with a database server */
		CASSANDRA("Cassandra on localhost/remote server") {
			@Override
			public IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
					ILockProvider lockProvider, IMessageBroker messageBroker) {
				CassandraConfiguration cassandraConfiguration = configuration.getCassandraConfiguration();
				// This manager is returned directly, not wrapped in
				// PartitionedStorageSystemProvider. The storage directory and cache size are not
				// used on this path; host and keyspace take their place.
				return new CassandraStorageSystemManager(cassandraConfiguration.getHost(),
						cassandraConfiguration.getKeyspace(), lockProvider,
						cassandraConfiguration.getTimestampGenerator(), cassandraConfiguration.getReplicationFactor(),
						cassandraConfiguration.getReadConsistency(), cassandraConfiguration.getWriteConsistency()); // No local storage
			}
		};

		/** Short description */
		private final String description;

		/** Constructor. */
		EDatabaseType(String description) {
			this.description = description;
		}

		/** Returns a short description of the storage. */
		public String getDescription() {
			return description;
		}

		/**
		 * Creates a {@link IStorageSystemProvider} for the given database type and config.
		 */
		public abstract IStorageSystemProvider createStorageSystemProvider(DatabaseConfiguration configuration,
				ILockProvider lockProvider, IMessageBroker messageBroker) throws StorageException;
	}

}
