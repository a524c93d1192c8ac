package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.datastax.driver.core.schemabuilder.SchemaBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Manager for storage systems using a remote Cassandra database. There is a 1-1 mapping between storage systems and
 * tables in the Cassandra database.
 */
public class CassandraStorageSystemManager implements AutoCloseable, IStorageSystemProvider {

	private static final Logger LOGGER = Logger.getLogger(CassandraStorageSystemManager.class);

	/** Server host to connect to if no particular host is passed */
	public static final String DEFAULT_HOST = "localhost";

	/** Name of the keyspace in the database. */
	public static final String DEFAULT_KEYSPACE_NAME = "melnevo";

	/** The name of the global distributed lock used for synchronizing changes. */
	private static final String TABLE_CREATION_LOCK_NAME = "cassandra-table-creation-lock";

	/**
	 * Starts each escape sequence.
	 */
	private static final char ESCAPE_CHARACTER = '_';

	/**
	 * Matches every character other than an ASCII letter or digit.
	 */
	private static final Pattern FORBIDDEN_CHARACTERS_REGEX = Pattern.compile("[^a-zA-Z0-9]");

	/** The maximum table name length. Longer names are replaced by their SHA1 hash. */
	private static final int MAX_TABLE_NAME_LENGTH = 48;

	/**
	 * Passed to the driver as its limit on waiting for schema agreement.
	 */
	private static final int MAX_SCHEMA_AGREEMENT_WAIT_SECONDS = 300;

	/** Handle to the remote Cassandra database. */
	private Cluster cluster;

	/** Cache of table names that are known to exist in the database. */
	private final Set<String> existingTables = new HashSet<>();

	/** Handle to the keyspace in the database use for all storage systems managed by this instance. */
	private Session session;

	/** Name of the keyspace in the database */
	private final String keyspace;

	/**
	 * Keyed by safe table name and guarded by existingTables.
	 */
	private Map<String, Map<String, PreparedStatement>> preparedStatements = new HashMap<>();

	private final ILockProvider lockProvider;

	private final ECassandraTimestampGenerator timestampGenerator;

	private final ConsistencyLevel readConsistency;

	/** Write consistency, which should be at least as high as the read consistency */
	private final ConsistencyLevel writeConsistency;

	public CassandraStorageSystemManager(String host, String keyspace, ILockProvider lockProvider,
			ECassandraTimestampGenerator timestampGenerator, int replicationFactor, ConsistencyLevel readConsistency, ConsistencyLevel writeConsistency) {
		this.keyspace = keyspace;
		this.lockProvider = lockProvider;
		this.timestampGenerator = timestampGenerator;
		this.readConsistency = readConsistency;
		this.writeConsistency = writeConsistency;
		// Must follow the field assignments, since createCluster reads timestampGenerator.
		this.cluster = createCluster(host);
		this.session = initializeSession(replicationFactor);
		checkSchemaAgreement();
	}

	private Session initializeSession(int replicationFactor) {
		Session session = cluster.connect();
		createKeyspace(session, keyspace, replicationFactor);
		return session;
	}

	private static void createKeyspace(Session session, String keyspace, int replicationFactor) {
		CCSMAssert.isTrue(replicationFactor >= 1, "Replication factor must be at least 1!");
		session.execute(
				"CREATE KEYSPACE IF NOT EXISTS " + keyspace + " WITH REPLICATION = { 'class' : 'SimpleStrategy', 'replication_factor' : "
						+ replicationFactor + " };");
		// Later statements that name a table without its keyspace, such as the truncate, rely on
		// this.
		session.execute("USE " + keyspace);
	}

	private Cluster createCluster(String host) {
		SocketOptions socketOptions = new SocketOptions();
		socketOptions.setConnectTimeoutMillis(10000);
		socketOptions.setReadTimeoutMillis(24000);
		QueryOptions queryOptions = new QueryOptions();
		queryOptions.setDefaultIdempotence(true);
		queryOptions.setMetadataEnabled(true);

		return Cluster.builder().addContactPoint(host).withSocketOptions(socketOptions).withQueryOptions(queryOptions)
				.withMaxSchemaAgreementWaitSeconds(MAX_SCHEMA_AGREEMENT_WAIT_SECONDS)
				.withTimestampGenerator(timestampGenerator.get()).build();
	}

	/**
	 * Makes this table name usable in Cassandra by:
	 * <ol>
	 * <li>Prepending the string "ts_", so it does not conflict with Cassandra's reserved words.</li>
	 * <li>Escaping all forbidden characters</li>
	 * <li>Replacing the name with its SHA1 if it is too long for Cassandra.</li>
	 * </ol>
	 */
	private static String makeSafeTableName(String tableName) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ts_");

		Matcher matcher = FORBIDDEN_CHARACTERS_REGEX.matcher(tableName);
		while (matcher.find()) {
			// Each forbidden character becomes '_' plus four hex digits, so "a-b" becomes
			// "ts_a_002Db". '_' is itself forbidden, so escaping alone keeps distinct names
			// distinct.
			matcher.appendReplacement(buffer, escape(matcher.group()));
		}
		matcher.appendTail(buffer);

		// "sha" plus 40 hex digits of SHA1 gives 43 characters, which is within the limit. The
		// prefix never starts with "ts_", so it cannot equal an unhashed name.
		if (buffer.length() > MAX_TABLE_NAME_LENGTH) {
			return "sha"
					+ StringUtils.encodeAsHex(Digester.createBinarySHA1Digest(StringUtils.stringToBytes(buffer.toString())));
		}

		return buffer.toString();
	}

	private static String escape(String group) {
		CCSMAssert.isTrue(group.length() == 1, "Can only escape single characters.");
		// For example, '-' (0x2D) yields "_002D".
		return ESCAPE_CHARACTER + String.format("%04X", (int) group.charAt(0));
	}

	@Override
	public void close() {
		this.session.close();
		this.cluster.close();
	}

	/** Drops all data from the database. */
	void dropAllData() {
		this.session.execute("DROP KEYSPACE IF EXISTS " + keyspace + ";");
	}

	@Override
	public IStorageSystem openStorageSystem(String tableName) throws StorageException {
		tableName = makeSafeTableName(tableName);

		Map<String, PreparedStatement> preparedStatementsMap;
		synchronized (existingTables) {
			// A table is cached only after createTable succeeds, so a failed creation is tried
			// again on the next call. This block also guards preparedStatements.
			if (!existingTables.contains(tableName)) {
				createTable(tableName);
				existingTables.add(tableName);
				// All storage systems opened on one table share this map of prepared statements.
				preparedStatements.put(tableName, new HashMap<>());
			}

			preparedStatementsMap = preparedStatements.get(tableName);
		}

		checkSchemaAgreement();

		return new CassandraTableStorageSystem(tableName, session, preparedStatementsMap, lockProvider, this.readConsistency, this.writeConsistency);
	}

	/** Creates a Cassandra table for Storage Systems. */
	private void createTable(String tableName) throws StorageException {
		Lock lock = lockProvider.obtainLock(TABLE_CREATION_LOCK_NAME);
		lock.lock();
		try {
			// Other processes may have created the table before this one got the lock, so the
			// metadata is checked again while holding it.
			if (cluster.getMetadata().getKeyspace(keyspace).getTable(tableName) != null) {
				// Table was already created by someone else
				return;
			}
			session.execute(buildCreateTableStatement(keyspace, tableName));
		} catch (RuntimeException e) {
			LOGGER.error("An error occurred trying to create table " + tableName);
			throw new StorageException(e);
		} finally {
			// Runs before unlocking, so the next lock holder sees a schema the nodes agree on. It
			// only logs a warning and never throws.
			checkSchemaAgreement();
			lock.unlock();
		}
	}

	static Statement buildCreateTableStatement(String keyspace, String tableName) {
		Statement createTableStatement = SchemaBuilder.createTable(keyspace, tableName)
				.addPartitionKey("store", DataType.ascii())
				.addClusteringColumn("key", DataType.blob())
				.addColumn("value", DataType.blob())
				.withOptions()
				.clusteringOrder("key", SchemaBuilder.Direction.ASC);
		// Opts out of the default idempotence set in createCluster, so the driver does not treat
		// table creation as safe to re-execute.
		createTableStatement.setIdempotent(false);
		return createTableStatement;
	}

	@Override
	public void removeStorageSystem(String tableName) {
		tableName = makeSafeTableName(tableName);
		// Truncation keeps the table and its cache entry, so reopening reuses it. ALL requires
		// every replica to respond.
		session.execute(QueryBuilder.truncate(tableName).setConsistencyLevel(ConsistencyLevel.ALL));
		checkSchemaAgreement();
	}

	private void checkSchemaAgreement() {
		if (!this.cluster.getMetadata().checkSchemaAgreement()) {
			LOGGER.warn("Schema mismatch on the Cassandra cluster detected");
		}
	}
}
