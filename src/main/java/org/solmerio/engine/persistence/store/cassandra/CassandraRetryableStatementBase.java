package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.DriverException;

import java.util.Deque;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.TimeoutException;

/**
 * Statement with result processing which can retry on server timeouts.
 * <p>
 * This class can be used to schedule a {@link Statement} asynchronously and process its {@link ResultSet}.
 * However, if the result could not be retrieved due to a server timeout, it re-schedules the {@link Statement}
 * and puts it back in the queue of pending statements.
 * <p>
 * To use this class, {@link #executeAsync} needs to be called in order to send the resulting statement to the server,
 * {@link #createStatement()} will then be called internally in order to create the statement to schedule.
 * <p>
 * {@link #completeStatement} then waits for the result and processes the server response. If the server-side
 * timeout occurs, the statement will be scheduled again.
 */
abstract class CassandraRetryableStatementBase {

	/**
	 * Indicates whether the order of statement completion is relevant.
	 * <p>
	 * If this is <code>true</code>, the statement will be re-scheduled in front of all other pending statements
	 * to maintain delivery order.
	 */
	private final boolean orderIsRelevant;

	/** {@link CassandraStore} this statement is working on. */
	protected final CassandraStore cassandraStore;

	/**
	 * Result set future.
	 * <p>
	 * Non-<code>null</code> after {@link #executeAsync()} was called.
	 */
	private ResultSetFuture resultSetFuture;

	/** Constructor */
	protected CassandraRetryableStatementBase(CassandraStore cassandraStore, boolean orderIsRelevant) {
		this.cassandraStore = cassandraStore;
		this.orderIsRelevant = orderIsRelevant;
	}

	/** Create {@link Statement} for execution. */
	protected abstract Statement createStatement() throws StorageException;

	/**
	 * Block until statement completion and check result, scheduling a retry if the
	 * server-side timeout fired.
	 */
	public void completeStatement(Deque<CassandraRetryableStatementBase> pendingStatements) throws StorageException {
		try {
			// Blocks until the response arrives, even if the thread is interrupted. This requires
			// executeAsync to have run first, otherwise the future is null.
			ResultSet resultSet = resultSetFuture.getUninterruptibly();
			// The catch below also covers driver errors thrown while the subclass reads rows.
			processResultSet(resultSet);
		} catch (DriverException e) {
			try {
				// Only a TimeoutException from here leads to a retry. Any other StorageException
				// propagates to the caller.
				CassandraStore.handleDriverException(e, this::getAdditionalInfo);
			} catch (TimeoutException timeoutException) {
				cassandraStore.handleTimeout(timeoutException);
				if (orderIsRelevant) {
					// executeAsync calls createStatement again and returns this same object, so
					// the retried instance re-enters the queue. Putting it at the front means it
					// is completed next, ahead of statements submitted after it.
					pendingStatements.addFirst(executeAsync());
				} else {
					pendingStatements.addLast(executeAsync());
				}
			}
		}
	}

	/**
	 * Submit the statement for execution on the database.
	 */
	public CassandraRetryableStatementBase executeAsync() throws StorageException {
		// Replaces any earlier future, so each call discards the previous attempt's result.
		resultSetFuture = cassandraStore.session.executeAsync(createStatement());
		return this;
	}

	/**
	 * Response processing implementation.
	 */
	protected void processResultSet(ResultSet resultSet) {
		// default implementation does nothing, subclasses override if needed
	}

	/** Additional info string to be logged in case of a {@link DriverException}. */
	protected abstract String getAdditionalInfo();

}
