/*
 * Reads the values for one chunk of keys with a single SELECT ... IN query, then appends one entry
 * per requested key to the caller's list in request order, null where no row came back. Passing
 * true to the base re-queues a timed-out retry at the front of the pending queue, which keeps
 * chunks in order.
 */
package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/** {@link CassandraRetryableStatementBase} for batch-get operations. */
class CassandraBatchGetStatement extends CassandraRetryableStatementBase {

	/**
	 * Keys to retrieve.
	 */
	private final List<ByteBuffer> keyList;

	/**
	 * List to write results to.
	 */
	private final List<byte[]> results;

	/**
	 * Constructor
	 */
	public CassandraBatchGetStatement(CassandraStore cassandraStore, List<ByteBuffer> keyList, List<byte[]> results) {
		super(cassandraStore, true);
		this.keyList = keyList;
		this.results = results;
	}

	/** {@inheritDoc} */
	@Override
	protected Statement createStatement() throws StorageException {
		return cassandraStore.getPreparedStatement(
				"SELECT key, value FROM " + cassandraStore.tableName + " WHERE store=? AND key IN ?")
				.bind(cassandraStore.storeName, keyList);
	}

	/** {@inheritDoc} */
	@Override
	protected void processResultSet(ResultSet resultSet) {
		// Rows need not follow the key order and skip absent keys, so they are indexed by key
		// first. For example, keys [a, b, c] with rows for c and a give [va, null, vc].
		Map<ByteBuffer, byte[]> mapping = new HashMap<>();
		for (Row row : resultSet) {
			mapping.put(row.getBytes("key"), CassandraStore.toArray(row.getBytes("value")));
		}

		for (ByteBuffer key : keyList) {
			results.add(mapping.getOrDefault(key, null));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getAdditionalInfo() {
		return "Batch get chunk with " + keyList.size() + " keys";
	}

}
