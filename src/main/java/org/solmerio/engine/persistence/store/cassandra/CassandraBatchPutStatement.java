package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Statement;

import java.nio.ByteBuffer;

import org.solmerio.lib.commons.collections.PairList;

/** A {@link CassandraRetryableStatementBase} for batch-put operations. */
class CassandraBatchPutStatement extends CassandraRetryableStatementBase {

	/** Keys and values to insert. */
	private final PairList<byte[], byte[]> keysValues;

	/** Start of data chunk of {@link #keysValues}. */
	private final int start;

	/** End of data chunk of {@link #keysValues}. */
	private final int end;

	/**
	 * Separate {@link PreparedStatement} which is used for single inserts and for each entry of a batch.
	 */
	private final PreparedStatement singleInsertStatement;

	/** Constructor */
	public CassandraBatchPutStatement(CassandraStore cassandraStore, PairList<byte[], byte[]> keysValues, int start,
			int end, PreparedStatement singleInsertStatement) {
		// Write order does not matter, so a timed-out retry is queued behind the other pending
		// statements.
		super(cassandraStore, false);
		this.keysValues = keysValues;
		this.start = start;
		this.end = end;
		this.singleInsertStatement = singleInsertStatement;
	}

	/** {@inheritDoc} */
	@Override
	protected Statement createStatement() {
		// A one-entry chunk is bound directly without a batch wrapper. It keeps the consistency of
		// the prepared statement, while the batch below gets writeConsistency explicitly.
		if (end - start == 1) {
			return singleInsertStatement.bind(cassandraStore.storeName,
					ByteBuffer.wrap(keysValues.getFirst(start)),
					ByteBuffer.wrap(keysValues.getSecond(start)));
		}

		// The range is start inclusive and end exclusive: start=10, end=13 writes entries 10, 11
		// and 12. An unlogged batch may be partly applied, and a retry rewrites the whole chunk
		// with the same values.
		BatchStatement batch = new BatchStatement(BatchStatement.Type.UNLOGGED);
		for (int i = start; i < end; ++i) {
			batch.add(singleInsertStatement.bind(cassandraStore.storeName,
					ByteBuffer.wrap(keysValues.getFirst(i)),
					ByteBuffer.wrap(keysValues.getSecond(i))));
		}
		batch.setConsistencyLevel(cassandraStore.writeConsistency);
		return batch;
	}

	/** {@inheritDoc} */
	@Override
	protected String getAdditionalInfo() {
		return "Batch put chunk with " + (end - start) + " entries";
	}

}
