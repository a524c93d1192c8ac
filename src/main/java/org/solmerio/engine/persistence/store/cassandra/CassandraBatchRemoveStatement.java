/*
 * Deletes one chunk of keys from this store's rows with a single DELETE ... IN statement and reads
 * no result, so the base's empty result handling applies. Passing false sends a retry after a
 * server timeout to the back of the pending queue, since delete chunks need not finish in order.
 */
package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.Statement;

import java.nio.ByteBuffer;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** {@link CassandraRetryableStatementBase} for batch-remove operations. */
class CassandraBatchRemoveStatement extends CassandraRetryableStatementBase {

	/**
	 * Keys to delete.
	 */
	private final List<ByteBuffer> keyToDelete;

	/**
	 * Constructor
	 */
	public CassandraBatchRemoveStatement(CassandraStore cassandraStore, List<ByteBuffer> keyToDelete) {
		super(cassandraStore, false);
		this.keyToDelete = keyToDelete;
	}

	/** {@inheritDoc} */
	@Override
	protected Statement createStatement() throws StorageException {
		return cassandraStore.getPreparedStatement(
				"DELETE FROM " + cassandraStore.tableName + " WHERE store=? AND key IN ?;")
				.bind(cassandraStore.storeName, keyToDelete);
	}

	/** {@inheritDoc} */
	@Override
	protected String getAdditionalInfo() {
		return "Batch delete chunk of " + keyToDelete.size() + " keys";
	}

}
