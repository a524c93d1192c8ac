package org.solmerio.engine.persistence.store.cassandra;

import java.util.function.Supplier;

import com.datastax.driver.core.AtomicMonotonicTimestampGenerator;
import com.datastax.driver.core.ServerSideTimestampGenerator;
import com.datastax.driver.core.ThreadLocalMonotonicTimestampGenerator;
import com.datastax.driver.core.TimestampGenerator;

/** The timestamp generators of the Cassandra driver that can be configured (<code>cassandra.timestamp-generator</code>). */
public enum ECassandraTimestampGenerator {

	/** Client-side, monotonic over all threads. */
	ATOMIC_MONOTONIC(AtomicMonotonicTimestampGenerator::new),

	/** Client-side, monotonic per thread. */
	THREAD_LOCAL_MONOTONIC(ThreadLocalMonotonicTimestampGenerator::new),

	/** Timestamps are set by the server. */
	SERVER_SIDE(() -> ServerSideTimestampGenerator.INSTANCE);

	/** Creates the generator. */
	private final Supplier<TimestampGenerator> factory;

	/** Constructor. */
	ECassandraTimestampGenerator(Supplier<TimestampGenerator> factory) {
		this.factory = factory;
	}

	/** Returns a new generator. */
	public TimestampGenerator get() {
		return factory.get();
	}
}
