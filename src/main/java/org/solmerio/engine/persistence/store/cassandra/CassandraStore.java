package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.BusyConnectionException;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.OperationTimedOutException;
import com.datastax.driver.core.exceptions.OverloadedException;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.UnavailableException;
import com.datastax.driver.core.exceptions.WriteTimeoutException;
import com.datastax.driver.core.utils.Bytes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.TimeoutException;
import org.solmerio.engine.persistence.store.base.AutoRetryStoreBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Cassandra implementation of {@link IStore}. The Constructor does *not* verify
 * whether the given table name is a valid table. You must ensure this is the
 * case prior to calling a method on the {@link CassandraStore} instance.
 *
 * Locks obtained from a {@link CassandraStore} come from the given lock
 * provider and are separated per table and store.
 */
public class CassandraStore extends AutoRetryStoreBase {

	/** Name of the column containing the key. */
	static final String KEY_COLUMN_NAME = "key";

	/** Name of the column containing the value. */
	static final String VALUE_COLUMN_NAME = "value";

	/** The maximum number of operations allowed in a batch */
	private static final int MAX_BATCH_SIZE = 65535;

	/** Maximum amount of total data in a batch is 1 MB */
	private static final int MAX_BATCH_DATA_SIZE = 1024 * 1024;

	/**
	 * Maximum number of "in flight" Cassandra statements when executing a batch of
	 * statements.
	 */
	private static final int MAX_ASYNC_OPERATIONS_IN_FLIGHT = 20;

	/** Maximum amount of keys to request with a single batch get statement. */
	private static final int MAX_GET_SIZE = 1000;

	/** Maximum amount of keys to remove with a single batch DELETE statement. */
	private static final int MAX_DELETE_SIZE = 5000;

	/** Handle for the actual Cassandra-based data store. */
	final Session session;

	/** Table name. */
	final String tableName;

	/** Store name. */
	final String storeName;

	/**
	 * Maintain a list of prepared statements; see
	 * {@link #getPreparedStatement(String)}.
	 */
	private Map<String, PreparedStatement> preparedStatementsByOperationMap;

	/** Lock provider used to generate *distributed* locks. */
	private final ILockProvider lockProvider;

	/** Read operation consistency. */
	final ConsistencyLevel readConsistency;

	/** Write operation consistency. */
	final ConsistencyLevel writeConsistency;

	/**
	 * Constructor.
	 */
	public CassandraStore(String tableName, String storeName, Session session,
			Map<String, PreparedStatement> preparedStatementsByOperationMap, ILockProvider lockProvider,
			ConsistencyLevel readConsistency, ConsistencyLevel writeConsistency) {
		this.tableName = tableName;
		this.storeName = storeName;
		this.session = session;
		this.preparedStatementsByOperationMap = preparedStatementsByOperationMap;
		this.lockProvider = lockProvider;
		this.readConsistency = readConsistency;
		this.writeConsistency = writeConsistency;
	}

	/**
	 * Returns a prepared statement calling the given query. Automatically selects
	 * {@link #readConsistency} or {@link #writeConsistency} depending on whether
	 * the command is read or write.
	 */
	/* package */ PreparedStatement getPreparedStatement(String queryString) throws StorageException {
		// Fast path for queries already prepared for this table.
		if (preparedStatementsByOperationMap.containsKey(queryString)) {
			return preparedStatementsByOperationMap.get(queryString);
		}
		// Note: Using a PreparedStatement mitigates injection attacks.
		synchronized (preparedStatementsByOperationMap) {
			// Checked again under the monitor so that only one thread prepares a given query
			// string.
			if (preparedStatementsByOperationMap.containsKey(queryString)) {
				return preparedStatementsByOperationMap.get(queryString);
			}

			// The cache key is the full query text, including the table name. Identical text from
			// any store of the table reuses one prepared statement.
			PreparedStatement preparedStatement = session.prepare(queryString);

			// Note that the consistency only has effect when the prepared
			// statement is not yet present in the prepared statements map.
			if (isReadOperation(queryString)) {
				preparedStatement.setConsistencyLevel(readConsistency);
			} else {
				preparedStatement.setConsistencyLevel(writeConsistency);
			}
			preparedStatementsByOperationMap.put(queryString, preparedStatement);
			return preparedStatement;
		}
	}

	/**
	 * Returns true if the given query is a read operation, and false if it is a
	 * write operation. Otherwise an error is thrown. Must start with "SELECT",
	 * "INSERT" or "DELETE".
	 */
	private static boolean isReadOperation(String queryString) throws StorageException {
		// Matching is by prefix, including the trailing space, and is case-sensitive. A lowercase
		// "select" is rejected.
		if (queryString.startsWith("SELECT ")) {
			return true;
		}
		if (!queryString.startsWith("INSERT ") && !queryString.startsWith("DELETE ")) {
			throw new StorageException(
					"Unknown query '" + queryString + "'. Can not decide whether this is read or write!");

		}
		return false;
	}

	@Override
	protected byte[] doGet(byte[] key) throws StorageException {
		try {
			BoundStatement statement = getPreparedStatement(
					"SELECT value FROM " + tableName + " WHERE store=? AND key=?;")
							.bind(storeName, ByteBuffer.wrap(key));
			// one() yields null when the key is absent in this store's partition, and doGet then
			// returns null.
			Row result = session.execute(statement).one();
			if (result == null) {
				return null;
			}
			return toArray(result.getBytes(VALUE_COLUMN_NAME));
		} catch (DriverException e) {
			handleDriverException(e);

			// not reached, handleDriverException always throws
			return null;
		}
	}

	/**
	 * Converts the given {@link ByteBuffer} into a {@code byte[]}.
	 */
	/* package */ static byte[] toArray(ByteBuffer buf) {
		return Bytes.getArray(buf);
	}

	/**
	 * Implementation of doBatchGet using a batch of bound SELECT statements.
	 *
	 * @throws StorageException
	 *             if an error occurs while reading any key.
	 */
	@Override
	protected List<byte[]> doBatchGet(List<byte[]> keys) throws StorageException {

		// ByteBuffer.wrap shares the caller's arrays rather than copying them, so the key arrays
		// must stay unchanged until the statements finish.
		List<ByteBuffer> convertedKeys = CollectionUtils.map(keys, ByteBuffer::wrap);

		// Every CassandraBatchGetStatement below receives this same list as the target for its
		// results.
		List<byte[]> results = new ArrayList<>();

		// Group the get operations in order to prevent the existence of
		// "large" batches.
		Deque<CassandraRetryableStatementBase> pendingStatements = new LinkedList<>();
		// For example, 2500 keys give chunks of 1000, 1000 and 500. No keys gives no statements
		// and an empty result.
		for (int start = 0; start < convertedKeys.size(); start += MAX_GET_SIZE) {
			List<ByteBuffer> subset = convertedKeys.subList(start, Math.min(start + MAX_GET_SIZE, convertedKeys.size()));
			pendingStatements.add(new CassandraBatchGetStatement(this, subset, results));
		}

		// Finally, execute them
		executeRetryableStatements(pendingStatements);

		return results;
	}

	/**
	 * Helper method to execute the given statements, retrying them if errors occur.
	 */
	private static void executeRetryableStatements(Deque<CassandraRetryableStatementBase> pendingStatements)
			throws StorageException {
		// A FIFO window of at most 20 statements in flight: the oldest is completed before a new
		// one starts.
		Deque<CassandraRetryableStatementBase> statementsInExecution = new LinkedList<>();

		// Execute the queries, while ensuring at most
		// MAX_ASYNC_OPERATIONS_IN_FLIGHT are in flight at any given time.
		while (!pendingStatements.isEmpty()) {

			// Ensure there is at least one slot available for executing another
			// command.
			while (statementsInExecution.size() >= MAX_ASYNC_OPERATIONS_IN_FLIGHT) {
				// Blocks on the oldest running statement, which receives the in-flight queue as
				// well.
				statementsInExecution.remove().completeStatement(statementsInExecution);
			}

			// Launch another command and remember it for later completion.
			CassandraRetryableStatementBase statement = pendingStatements.remove();
			statementsInExecution.add(statement.executeAsync());
		}

		/*
		 * Drain the remaining pending entries, so their return value is
		 * inspected
		 */
		while (!statementsInExecution.isEmpty()) {
			// Without this drain, up to 20 statements would never be completed and their errors
			// would go unnoticed.
			statementsInExecution.remove().completeStatement(statementsInExecution);
		}
	}

	@Override
	public void doPut(byte[] key, byte[] value) throws StorageException {

		try {
			session.execute(getPreparedSingleInsertStatement().bind(storeName, ByteBuffer.wrap(key),
					ByteBuffer.wrap(value)));
		} catch (DriverException e) {
			handleDriverException(e);
		}
	}

	@Override
	protected void doBatchPut(PairList<byte[], byte[]> keysValues) throws StorageException {

		// One prepared INSERT is shared by all chunks.
		PreparedStatement insert = getPreparedSingleInsertStatement();

		// Build individual statements and add them to the queue.
		Deque<CassandraRetryableStatementBase> pendingStatements = new LinkedList<>();
		int start = 0;
		// determineChunkEnd always returns more than start, so this loop always terminates.
		while (start < keysValues.size()) {
			int end = determineChunkEnd(keysValues, start);

			pendingStatements.add(new CassandraBatchPutStatement(this, keysValues, start, end, insert));

			start = end;
		}

		executeRetryableStatements(pendingStatements);
	}

	private static int determineChunkEnd(PairList<byte[], byte[]> keysValues, int start) {

		int end = start;
		int chunkDataSize = 0;
		// A chunk ends at 65535 entries or before 1 MiB of key plus value bytes. For example, with
		// 400 KiB values and small keys, two pairs fit (800 KiB) but a third (1200 KiB) does not.
		while (end < keysValues.size() &&
				(end - start) < MAX_BATCH_SIZE &&
				chunkDataSize + dataSize(keysValues, end) <= MAX_BATCH_DATA_SIZE) {

			chunkDataSize += dataSize(keysValues, end);
			end++;
		}

		// It's possible that a single key/value pair results in too much data.
		// Ensure at least one entry is always used
		return Math.max(end, start + 1);
	}

	private static int dataSize(PairList<byte[], byte[]> keysValues, int index) {
		// Counts only raw key and value bytes, with no per-statement overhead.
		return keysValues.getFirst(index).length + keysValues.getSecond(index).length;
	}

	/**
	 * Returns the cached prepared statement for a single INSERT statement with
	 * the required keys.
	 */
	private PreparedStatement getPreparedSingleInsertStatement() throws StorageException {
		// Builds the same text on every call, so after the first call this is a cache hit.
		return getPreparedStatement("INSERT INTO " + tableName + " (store, key, value) VALUES (?, ?, ?);");
	}

	@Override
	public void doRemove(byte[] key) throws StorageException {
		try {
			BoundStatement deleteQuery = getPreparedStatement(
					"DELETE FROM " + tableName + " WHERE store=? AND key=?;")
							.bind(storeName, ByteBuffer.wrap(key));
			session.execute(deleteQuery);
		} catch (DriverException e) {
			handleDriverException(e);
		}
	}

	/**
	 * Implementation of doBatchRemove using a batch of bound DELETE statements.
	 *
	 * @throws StorageException
	 *             if an error occurs while removing any key.
	 */
	@Override
	protected void doBatchRemove(List<byte[]> keys) throws StorageException {

		// Build individual statements and add them to the queue.
		Deque<CassandraRetryableStatementBase> pendingStatements = new LinkedList<>();
		List<ByteBuffer> convertedKeys = CollectionUtils.map(keys, ByteBuffer::wrap);

		// Chunks of 5000 keys, e.g. 12000 keys give 5000, 5000 and 2000.
		for (int start = 0; start < convertedKeys.size(); start += MAX_DELETE_SIZE) {
			List<ByteBuffer> subset = convertedKeys.subList(start, Math.min(start + MAX_DELETE_SIZE,
					convertedKeys.size()));

			pendingStatements.add(new CassandraBatchRemoveStatement(this, subset));
		}

		executeRetryableStatements(pendingStatements);
	}

	/**
	 * Handles a {@link DriverException} by converting it into a
	 * {@link StorageException} or if possible into a {@link TimeoutException}.
	 */
	private static void handleDriverException(DriverException e) throws StorageException {
		handleDriverException(e, null);
	}

	/**
	 * Handles a {@link DriverException} by converting it into a {@link StorageException}
	 * or if possible into a {@link TimeoutException}.
	 * <p>
	 * Note that the given {@link Supplier} is only requested in case a
	 * {@link StorageException} needs to be thrown.
	 */
	/* package */ static void handleDriverException(DriverException e, Supplier<String> additionalInfoSupplier)
			throws StorageException {

		// These failures are reported as TimeoutException rather than StorageException, marking
		// them as transient.
		if (e instanceof WriteTimeoutException ||
				e instanceof OperationTimedOutException ||
				e instanceof BusyConnectionException ||
				e instanceof ReadTimeoutException ||
				e instanceof OverloadedException ||
				e instanceof UnavailableException) {
			throw new TimeoutException(e);
		} else if (e instanceof NoHostAvailableException &&
				!isFatalNoHostAvailableException((NoHostAvailableException) e)) {
			// A NoHostAvailableException counts as transient only if no per-host cause mentions an
			// unconfigured table.
			throw new TimeoutException(e);
		} else {
			String eMessage = e.getMessage();
			if (additionalInfoSupplier != null) {
				eMessage += " (Context: " + additionalInfoSupplier.get() + ")";
			}
			throw new StorageException(eMessage, e);
		}
	}

	/** Overridden to make this method accessible within this package. */
	@Override
	protected void handleTimeout(TimeoutException e) throws StorageException {
		super.handleTimeout(e);
	}

	/**
	 * Returns true if the given {@link NoHostAvailableException} should be
	 * treated as "fatal". Currently every exception resulting from a statement
	 * that accesses an unconfigured table is considered fatal.
	 *
	 * In particular, these issues can only be solved by a human or the code, but
	 * definitely not by a retry.
	 */
	private static boolean isFatalNoHostAvailableException(NoHostAvailableException e) {
		for (Throwable cause : e.getErrors().values()) {
			if (cause.getMessage().contains("unconfigured table")) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void doRemoveByPrefix(byte[] prefix) throws StorageException {
		byte[] beginKey = prefix;
		// A null end key leaves the range open at the top, so the delete then covers every key
		// from the prefix upward.
		byte[] endKey = generateEndKey(prefix);

		try {
			// A range delete on the clustering column within one partition. It depends on the
			// ascending key order set at table creation.
			String queryString = "DELETE FROM " + tableName + " WHERE store=? AND key >= ?";
			BoundStatement deleteQuery;
			if (endKey != null) {
				queryString += " AND key < ?;";
				deleteQuery = getPreparedStatement(queryString).bind(storeName, ByteBuffer.wrap(beginKey),
						ByteBuffer.wrap(endKey));
			} else {
				queryString += ";";
				deleteQuery = getPreparedStatement(queryString).bind(storeName, ByteBuffer.wrap(beginKey));
			}
			session.execute(deleteQuery);

		} catch (DriverException e) {
			handleDriverException(e);
		}
	}

	@Override
	protected void doOrderedScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		try {
			BoundStatement selectQuery = createOrderedSelectStatement(beginKey, endKey, true);

			// Driver errors raised while iterating, including during fetches of later pages, are
			// caught below as well.
			for (Row row : session.execute(selectQuery)) {
				callback.callback(toArray(row.getBytes(KEY_COLUMN_NAME)), toArray(row.getBytes(VALUE_COLUMN_NAME)));
			}
		} catch (DriverException e) {
			handleDriverException(e);
		}
	}

	/**
	 * Creates a bound SELECT statement returning the keys (and optionally the
	 * values) in the given key range, ordered by key. A {@code null} begin or
	 * end key leaves that side of the range open.
	 */
	private BoundStatement createOrderedSelectStatement(byte[] beginKey, byte[] endKey, boolean includeValue)
			throws StorageException {
		String keyValue;
		if (includeValue) {
			keyValue = KEY_COLUMN_NAME + ", " + VALUE_COLUMN_NAME;
		} else {
			keyValue = KEY_COLUMN_NAME;
		}
		// Matches the ascending clustering order declared in buildCreateTableStatement.
		String orderingSuffix = " ORDER BY " + KEY_COLUMN_NAME + " ASC;";
		// Ranges are half-open: begin is inclusive and end is exclusive. A null bound leaves that
		// side open.
		if (beginKey == null && endKey != null) {
			return getPreparedStatement("SELECT " + keyValue + " FROM " + tableName + " WHERE store=? AND key < ?"
					+ orderingSuffix).bind(storeName, ByteBuffer.wrap(endKey));
		} else if (endKey == null && beginKey != null) {
			return getPreparedStatement("SELECT " + keyValue + " FROM " + tableName + " WHERE store=? AND key >= ?"
					+ orderingSuffix).bind(storeName, ByteBuffer.wrap(beginKey));
		} else if (beginKey != null && endKey != null) {
			return getPreparedStatement("SELECT " + keyValue + " FROM " + tableName
					+ " WHERE store=? AND key >= ? AND key < ?" + orderingSuffix).bind(storeName,
							ByteBuffer.wrap(beginKey), ByteBuffer.wrap(endKey));
		} else {
			// Both bounds null: the whole partition of this store is scanned.
			return getPreparedStatement("SELECT " + keyValue + " FROM " + tableName + " WHERE store=?" + orderingSuffix)
					.bind(storeName);
		}
	}

	@Override
	protected void doOrderedScanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback)
			throws StorageException {
		try {
			BoundStatement selectQuery = createOrderedSelectStatement(beginKey, endKey, false);

			for (Row row : session.execute(selectQuery)) {
				// Key-only scans pass null as the value to the callback.
				callback.callback(toArray(row.getBytes(KEY_COLUMN_NAME)), null);
			}
		} catch (DriverException e) {
			handleDriverException(e);
		}
	}

	@Override
	public Lock obtainLock(String suffix) {
		// For example, table "ts_abc", store "s1" and suffix "update" give the lock name
		// "ts_abc/s1/update".
		return this.lockProvider.obtainLock(this.tableName + "/" + this.storeName + "/" + suffix);
	}

}
