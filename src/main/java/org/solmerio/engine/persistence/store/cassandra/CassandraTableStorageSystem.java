package org.solmerio.engine.persistence.store.cassandra;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.querybuilder.QueryBuilder;

import java.util.Map;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Cassandra implementation of {@link IStorageSystem}. Each store's name is
 * bound to a partition of the table, not to a column name.
 *
 * So the "abstraction layers" of Cassandra, {@link IStorageSystem} and
 * {@link IStore} collapse as follows:
 * <ul>
 * <li>{@link IStorageSystem} => Cassandra table.</li>
 * <li>{@link IStore} => Cassandra partition (column "store").</li>
 * <li>Keys used inside an {@link IStore} implementation => clustering column "key"</li>
 * <li>Value stored => column "value"</li>
 * </ul>
 *
 * In particular, this means that the access to Cassandra using CQL never uses
 * "*".
 */
public class CassandraTableStorageSystem implements IStorageSystem {

	/** Table name. */
	private final String tableName;

	/** Handle for the actual Cassandra-based data store. */
	private final Session session;

	/**
	 * Maintain a list of prepared statements; see
	 * {@link CassandraStore#getPreparedStatement(String)}.
	 */
	private final Map<String, PreparedStatement> preparedStatementsByOperationMap;

	/** Lock provider used to generate *distributed* locks. */
	private final ILockProvider lockProvider;

	/** Consistency for read operations. */
	private final ConsistencyLevel readConsistency;

	/** Write operations consistency. */
	private final ConsistencyLevel writeConsistency;

	/** Constructor. */
	public CassandraTableStorageSystem(String tableName, Session session,
			Map<String, PreparedStatement> preparedStatementsByOperationMap,
			ILockProvider lockProvider,
			ConsistencyLevel readConsistency, ConsistencyLevel writeConsistency) {
		this.tableName = tableName;
		this.session = session;
		this.preparedStatementsByOperationMap = preparedStatementsByOperationMap;
		this.lockProvider = lockProvider;
		this.readConsistency = readConsistency;
		this.writeConsistency = writeConsistency;
	}

	@Override
	public IStore openStore(String name) {
		// A new store object is created on each call. All of them share this table's statement
		// cache, so prepared queries are reused across stores.
		return new CassandraStore(tableName, name, session, preparedStatementsByOperationMap, this.lockProvider,
				this.readConsistency, this.writeConsistency);
	}

	@Override
	public void removeStore(String name) {
		// Deletes the store's whole partition in one statement. The table itself remains.
		session.execute(QueryBuilder.delete().from(this.tableName)
				.where(QueryBuilder.eq("store", name))
				.setConsistencyLevel(this.writeConsistency));
	}

	/**
	 * Nothing to release here, since the session belongs to CassandraStorageSystemManager and is
	 * closed there.
	 */
	@Override
	public void close() {
	}

}
