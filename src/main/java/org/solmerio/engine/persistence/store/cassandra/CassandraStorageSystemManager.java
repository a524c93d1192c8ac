package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides access to store and retrieve {@link IStorageSystem}s backed by
 * Cassandra. Internally, this provider maintains a single cluster, session and
 * a statement cache for each available storage system (table). This has to be
 * manually closed otherwise Cassandra will keep open the connection (and the
 * associated threads).
 */
public class CassandraStorageSystemManager implements AutoCloseable, IStorageSystemProvider {

	/** Logger instance. */
	private static final Logger LOGGER = Logger.getLogger(CassandraStorageSystemManager.class);

	/** Default host for Cassandra. */
	public static final String DEFAULT_HOST = "localhost";

	/** Default keyspace name. */
	public static final String DEFAULT_KEYSPACE_NAME = "melnevo";

	/** Name of the table in which we store all known storage systems. */
	private static final String KNOWN_STORAGE_SYSTEMS_TABLE_NAME = "sys__known_storage_systems";

	/**
	 * Column name of the {@link #KNOWN_STORAGE_SYSTEMS_TABLE_NAME} that contains
	 * the name of the storage system (also the table name).
	 */
	private static final String KNOWN_STORAGE_SYSTEMS_COLUMN_NAME = "name";

	/**
	 * Name of the lock to use for {@link #KNOWN_STORAGE_SYSTEMS_TABLE_NAME}.
	 * Currently, a single lock for all table creations is required,
	 * unfortunately, because in Cassandra different clients might create
	 * different tables concurrently which interferes greatly with the creation
	 * of {@link #KNOWN_STORAGE_SYSTEMS_TABLE_NAME} if it does not yet exist.
	 *
	 * This interferes with the fact that after one client created that table,
	 * another gets-or-creates a table. The server with the creating client
	 * might not have processed the query, yet, and the created table thus does
	 * not show the table since it does not know of this table.
	 *
	 * So in short: locking from the first to the last access to
	 * {@link #KNOWN_STORAGE_SYSTEMS_TABLE_NAME} unfortunately needs to be locked
	 * with a *single* lock to avoid other locks interfering. This generates
	 * contention, but works.
	 */
	private static final String KNOWN_STORAGE_SYSTEMS_TABLE_CREATION_LOCK_NAME = "known_storage_systems_lock";

	/**
	 * While creating {@link #KNOWN_STORAGE_SYSTEMS_TABLE_NAME}, after a new
	 * storage system is inserted, wait until the corresponding server applied
	 * the schema change before any other request follows. This is required when
	 * other clients retrieve an entry from
	 * {@link #KNOWN_STORAGE_SYSTEMS_TABLE_NAME} to get the targeted server
	 * (which was running a write) to agree to the update.
	 */
	private static final int POST_KNOWN_TABLE_UPDATE_DELAY = 50;

	/** Escape character use replace forbidden characters in table identifiers. */
	private static final char ESCAPE_CHARACTER = '_';

	/** Pattern for detecting forbidden characters in table identifiers. */
	private static final Pattern FORBIDDEN_CHARACTERS_REGEX = Pattern.compile("[^a-zA-Z0-9]");

	/** Max length of a table name. */
	private static final int MAX_TABLE_NAME_LENGTH = 48;

	/** Maximum waiting time in seconds for a schema agreement from Cassandra. */
	private static final int MAX_SCHEMA_AGREEMENT_WAIT_SECONDS = 300;

	/** Handle to the cluster. */
	private Cluster cluster;

	/** Handle to the session on the given cluster/keyspace. */
	private Session session;

	/**
	 * The keyspace used. this is of the format [a-zA-Z0-9]* as the underlying
	 * Cassandra enforce such strings for keyspaces.
	 */
	private final String keyspace;

	/**
	 * Map from available storage systems to a list of pre-computed prepared
	 * statements.
	 */
	private final Map<String, Map<String, PreparedStatement>> preparedStatements = new HashMap<>();

	/** Lock provider used to guard table creation calls. */
	private final ILockProvider lockProvider;

	/** Timestamp generator to use. */
	private final ECassandraTimestampGenerator timestampGenerator;

	/** Consistency level for read operations. */
	private final ConsistencyLevel readConsistency;

	/** Consistency level for write operations. */
	private final ConsistencyLevel writeConsistency;

	/** Constructor for a server without authentication. */
	public CassandraStorageSystemManager(String host, String keyspace, ILockProvider lockProvider,
			ECassandraTimestampGenerator timestampGenerator, int replicationFactor, ConsistencyLevel readConsistency,
			ConsistencyLevel writeConsistency) {
		this(host, keyspace, null, null, lockProvider, timestampGenerator, replicationFactor, readConsistency,
				writeConsistency);
	}

	/**
	 * Main Constructor. Connects to the cluster, creates the keyspace if needed
	 * and loads the known storage systems.
	 */
	public CassandraStorageSystemManager(String host, String keyspace, String user, String password,
			ILockProvider lockProvider, ECassandraTimestampGenerator timestampGenerator, int replicationFactor,
			ConsistencyLevel readConsistency, ConsistencyLevel writeConsistency) {
		// Every field is assigned before any call below, because createCluster reads
		// timestampGenerator and the later steps read keyspace, lockProvider and the consistency
		// levels.
		this.keyspace = keyspace;
		this.lockProvider = lockProvider;
		this.timestampGenerator = timestampGenerator;
		this.readConsistency = readConsistency;
		this.writeConsistency = writeConsistency;

		// The cluster must exist before the session, since initializeSession connects through the
		// cluster field.
		cluster = createCluster(host, user, password);

		// The session is bound to the keyspace here, so later queries may name tables without a
		// keyspace qualifier.
		session = initializeSession(replicationFactor);

		// Runs last, because it needs a session already switched to the keyspace by the USE
		// statement.
		synchronizeExistingTables(keyspace);
	}

	/**
	 * Builds the list of present tables in a keyspace, e.g. to be consulted when
	 * questioning whether a table with a given name already exists.
	 */
	private void synchronizeExistingTables(String keyspace) {
		// Since we might just have kicked off the creation of the table, all
		// our servers need to agree on the table's existence.
		Lock lock = this.lockProvider.obtainLock(KNOWN_STORAGE_SYSTEMS_TABLE_CREATION_LOCK_NAME);
		// The lock is held from table creation through the read. Another client cannot then insert
		// into the known-systems table while it is still being created or agreed on.
		lock.lock();
		try {

			// Get-or-create the "known storage systems" table.
			Statement createTableStatement = SchemaBuilder
					.createTable(keyspace, KNOWN_STORAGE_SYSTEMS_TABLE_NAME).ifNotExists()
					.addPartitionKey(KNOWN_STORAGE_SYSTEMS_COLUMN_NAME, DataType.ascii())
					.setConsistencyLevel(this.writeConsistency);
			// IF NOT EXISTS lets every client run this at startup, whether or not the table
			// already exists.
			session.execute(createTableStatement);

			// Retrieve the list of all tables.
			ResultSet resultSet = session.execute(QueryBuilder.select(KNOWN_STORAGE_SYSTEMS_COLUMN_NAME)
					.from(KNOWN_STORAGE_SYSTEMS_TABLE_NAME).setConsistencyLevel(this.readConsistency));
			// Each listed name gets an empty statement cache. openStorageSystem then treats these
			// names as present and skips createTable for them.
			List<Row> rows = resultSet.all();
			for (Row row : rows) {
				preparedStatements.put(row.getString(KNOWN_STORAGE_SYSTEMS_COLUMN_NAME), new HashMap<>());
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Initializes a session to the keyspace
	 */
	private Session initializeSession(int replicationFactor) {
		// Connects without a keyspace, because the keyspace may not exist until the next call
		// creates it.
		Session session = cluster.connect();
		createKeyspace(session, keyspace, replicationFactor);
		return session;
	}

	/** Creates the keyspace (if not yet present). */
	private static void createKeyspace(Session session, String keySpaceName, int replicationFactor) {
		// Replication factors below 1 are rejected before any statement reaches the cluster.
		CCSMAssert.isTrue(replicationFactor >= 1, "Replication factor must be at least 1!");
		// The keyspace name is spliced unquoted into the CQL text, so it must match the
		// [a-zA-Z0-9]* format documented on the keyspace field.
		session.execute("CREATE KEYSPACE IF NOT EXISTS " + keySpaceName
				+ " WITH REPLICATION = { 'class' : 'SimpleStrategy', 'replication_factor' : " + replicationFactor
				+ " };");
		// Sets this session's default keyspace, which every unqualified table name in this package
		// relies on.
		session.execute("USE " + keySpaceName);
	}

	/**
	 * Creates a cassandra cluster using a custom configuration which sets
	 * reasonable timeouts and configures the query options, the timestamp
	 * generator and, if given, the credentials.
	 */
	private Cluster createCluster(String host, String user, String password) {
		// Both values are in milliseconds: 10 s to connect and 24 s to wait for a reply.
		int connectionTimeoutMs = 10000;
		int socketTimeoutMs = 24000;

		SocketOptions socketOptions = new SocketOptions();
		socketOptions.setConnectTimeoutMillis(connectionTimeoutMs);
		socketOptions.setReadTimeoutMillis(socketTimeoutMs);

		QueryOptions queryOptions = new QueryOptions();

		// Statements count as safe to re-execute by default. A statement that must not be re-run
		// has to opt out itself, as buildCreateTableStatement does.
		queryOptions.setDefaultIdempotence(true);

		queryOptions.setMetadataEnabled(true);

		// After schema changes the driver waits at most 300 s for the nodes to agree.
		Cluster.Builder clusterBuilder = Cluster.builder().addContactPoint(host).withSocketOptions(socketOptions)
				.withQueryOptions(queryOptions).withMaxSchemaAgreementWaitSeconds(MAX_SCHEMA_AGREEMENT_WAIT_SECONDS)
				.withTimestampGenerator(timestampGenerator.get());

		// Configure authentication.
		if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(password)) {
			// Credentials are set only when both user and password are non-empty. Otherwise the
			// connection is made without authentication.
			clusterBuilder.withCredentials(user, password);
		}

		return clusterBuilder.build();
	}

	/**
	 * Converts the given input to a valid table name accepted by Cassandra. The
	 * name is prefixed with "ts_" and all characters *not* in [a-zA-Z0-9] are
	 * replaced by an escape sequence (see {@link #escape(String)}). If the
	 * result is too long, "sha" followed by the hex encoded SHA1 of the result
	 * is used instead.
	 */
	private static String makeSafeTableName(String unsafeTableName) {

		// The "ts_" prefix goes in before matching. appendReplacement and appendTail then write
		// the escaped input after it.
		StringBuffer safeName = new StringBuffer("ts_");
		Matcher matcher = FORBIDDEN_CHARACTERS_REGEX.matcher(unsafeTableName);
		while (matcher.find()) {
			// A forbidden character becomes five characters, e.g. "my-table" becomes
			// "ts_my_002Dtable". Because '_' is itself escaped to "_005F", distinct inputs give
			// distinct names.
			matcher.appendReplacement(safeName, escape(matcher.group()));
		}
		matcher.appendTail(safeName);

		// Replace by a hash if too long.
		if (safeName.length() > MAX_TABLE_NAME_LENGTH) {

			byte[] sha1 = Digester.createBinarySHA1Digest(StringUtils.stringToBytes(safeName.toString()));
			safeName = new StringBuffer();
			safeName.append("sha");
			safeName.append(StringUtils.encodeAsHex(sha1));
		}
		return safeName.toString();
	}

	/**
	 * Escapes a single character as the escape character followed by the
	 * character's code as four hex digits.
	 */
	private static String escape(String character) {
		CCSMAssert.isTrue(character.length() == 1, "Can only escape single characters.");
		// A Java char is at most 0xFFFF, so four uppercase hex digits always suffice, e.g. '-'
		// gives "_002D".
		return ESCAPE_CHARACTER + String.format("%04X", (int) character.charAt(0));
	}

	@Override
	public void close() {
		// The session is closed before the cluster that created it. Closing the cluster releases
		// the driver's connections and threads.
		session.close();
		cluster.close();
	}

	/**
	 * Removes all data and tables related to this Cassandra keyspace that we have
	 * access to.
	 */
	/* package */ void dropAllData() {
		// Drops the whole keyspace, including the known-systems table and every storage system
		// table.
		session.execute("DROP KEYSPACE IF EXISTS " + keyspace + ";");
	}

	@Override
	public IStorageSystem openStorageSystem(String tableName) throws StorageException {
		// Cassandra restricts table names, so do not plainly use whatever the caller wants.
		tableName = makeSafeTableName(tableName);
		Map<String, PreparedStatement> preparedStatementsMap;
		// The monitor makes check-and-create atomic within this process. createTable adds a
		// cluster-wide lock on top of it.
		synchronized (preparedStatements) {
			if (!preparedStatements.containsKey(tableName)) {
				// If not yet present the table is either non-existent or a newly
				// created entry. We better check whether the table also exists
				// in Cassandra.
				createTable(tableName);
				// This inner map is shared by every storage system and store opened for this
				// table, so each query is prepared once per table.
				preparedStatements.put(tableName, new HashMap<>());
			}
			preparedStatementsMap = preparedStatements.get(tableName);
		}
		return new CassandraTableStorageSystem(tableName, session, preparedStatementsMap, lockProvider,
				readConsistency, writeConsistency);
	}

	@Override
	public void removeStorageSystem(String tableName) {
		// Cassandra restricts table names, so do not plainly use whatever the caller wants.
		tableName = makeSafeTableName(tableName);

		// Truncate empties the table but keeps it and its known-systems entry.
		// ConsistencyLevel.ALL requires every replica to take part.
		session.execute(QueryBuilder.truncate(tableName).setConsistencyLevel(ConsistencyLevel.ALL));
	}

	/**
	 * Creates a table if it does not exist, yet.
	 */
	private void createTable(String tableName) throws StorageException {
		// We need to make sure that we are alone in creating a table and for
		// "alone" the scope is the entire Cassandra cluster. Hence we need
		// a distributed lock.
		Lock lock = this.lockProvider.obtainLock(KNOWN_STORAGE_SYSTEMS_TABLE_CREATION_LOCK_NAME);
		// This is the same lock used for the known-systems table at startup.
		lock.lock();
		try {
			// If we do not have this information, other clients might already
			// have created it.
			if (hasKnownStorageSystem(tableName)) {
				return;
			}

			// Create the table. The clustering *must* be set to the key.
			// Otherwise the ordered scanning will not be able to return a
			// sorted list of keys.
			session.execute(buildCreateTableStatement(keyspace, tableName, writeConsistency));

			// Insert it into the "knowing" table.
			insertIntoKnownStorageSystems(tableName);
		} catch (RuntimeException e) {
			LOGGER.error("An error occurred trying to create table " + tableName);
			// Driver errors are runtime exceptions. They are logged and wrapped here, and the
			// finally block still releases the lock.
			throw new StorageException(e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Internal helper to check whether this session knows about a given
	 * {@link IStorageSystem}.
	 */
	private boolean hasKnownStorageSystem(String name) {
		// one() returns null when no row has that name.
		return (session.execute(QueryBuilder.select(KNOWN_STORAGE_SYSTEMS_COLUMN_NAME)
				.from(KNOWN_STORAGE_SYSTEMS_TABLE_NAME)
				.where(QueryBuilder.eq(KNOWN_STORAGE_SYSTEMS_COLUMN_NAME, name)).setConsistencyLevel(readConsistency))
						.one() != null);
	}

	/**
	 * Internal helper to insert an entry in
	 * {@link #KNOWN_STORAGE_SYSTEMS_TABLE_NAME}.
	 */
	private void insertIntoKnownStorageSystems(String name) {
		session.execute(QueryBuilder.insertInto(KNOWN_STORAGE_SYSTEMS_TABLE_NAME)
				.value(KNOWN_STORAGE_SYSTEMS_COLUMN_NAME, name).setConsistencyLevel(this.writeConsistency));

		// Give the servers time to apply the schema change.
		ThreadUtils.sleep(POST_KNOWN_TABLE_UPDATE_DELAY);
	}

	/**
	 * Builds a create table statement that is configured correctly for our needs.
	 */
	/* package */ static Statement buildCreateTableStatement(String keyspace, String tableName,
			ConsistencyLevel consistency) {
		// Rows are partitioned by store name and clustered by key in ascending byte order. Range
		// deletes and ordered scans in CassandraStore depend on this.
		Statement createTableStatement = SchemaBuilder.createTable(keyspace, tableName)
				.addPartitionKey("store", DataType.ascii())
				.addClusteringColumn(CassandraStore.KEY_COLUMN_NAME, DataType.blob())
				.addColumn(CassandraStore.VALUE_COLUMN_NAME, DataType.blob()).withOptions()
				// *MUST* be set, see above.
				.clusteringOrder(CassandraStore.KEY_COLUMN_NAME, SchemaBuilder.Direction.ASC)
				.setConsistencyLevel(consistency);
		// Opts out of the default idempotence, so the driver does not run the CREATE TABLE again
		// by itself.
		createTableStatement.setIdempotent(false);
		return createTableStatement;
	}

}
