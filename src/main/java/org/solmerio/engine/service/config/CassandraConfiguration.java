package org.solmerio.engine.service.config;

import com.datastax.driver.core.ConsistencyLevel;

import java.util.Properties;

import org.solmerio.engine.persistence.store.cassandra.ECassandraTimestampGenerator;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Cassandra settings, read from the shared server properties under keys starting with
 * "cassandra.". All fields stay unset until readFromProperties runs.
 */
public class CassandraConfiguration {

	/** The prefix used for Cassandra specific configuration parameters */
	private static final String KEY_PREFIX = "cassandra.";

	/** The key used to save the keyspace */
	private static final String KEYSPACE_KEY = KEY_PREFIX + "keyspace";

	/** The key used to save the hostname */
	private static final String HOST_NAME_KEY = KEY_PREFIX + "host";

	/** The key used to check for the timestamp generator parameter */
	private static final String TIMESTAMP_GENERATOR_KEY = KEY_PREFIX + "timestamp-generator";

	/** The default timestamp generator */
	private static final ECassandraTimestampGenerator DEFAULT_TIMESTAMP_GENERATOR = ECassandraTimestampGenerator.ATOMIC_MONOTONIC;

	/** The key used to check for the replication option */
	private static final String REPLICATION_FACTOR_KEY = KEY_PREFIX + "replication";

	/** The default replication factor */
	private static final String DEFAULT_REPLICATION_FACTOR = "1";

	/** The key used to check for the read consistency */
	private static final String READ_CONSISTENCY_KEY = KEY_PREFIX + "read-consistency";

	/** The key used to check for the write consistency */
	private static final String WRITE_CONSISTENCY_KEY = KEY_PREFIX + "write-consistency";

	/** Cassandra keyspace name */
	private String keyspace;

	/** Hostname */
	private String host;

	/** A timestamp generator strategy, that should be used for cassandra */
	private ECassandraTimestampGenerator timestampGenerator;

	/** The replication factor */
	private int replicationFactor;

	/** Consistency level to use for read operations */
	private ConsistencyLevel readConsistency;

	/** Consistency level to use for write operations */
	private ConsistencyLevel writeConsistency;

	/**
	 * Extract parameters specific to Cassandra databases
	 */
	/* package */ void readFromProperties(Properties properties) throws ConfigurationException {
		// The defaults apply only when a key is absent. A key present with an empty value yields
		// an empty keyspace or host.
		keyspace = properties.getProperty(KEYSPACE_KEY, "melnevo");
		host = properties.getProperty(HOST_NAME_KEY, "localhost");
		readTimestampGenerator(properties);
		// extractIntegerParameter already rejects negative and non-numeric values, so only 0 and
		// values above 10 reach the range check below. For example, "3" passes while "0" and "11"
		// throw.
		replicationFactor = ServerConfiguration.extractIntegerParameter(properties, REPLICATION_FACTOR_KEY,
				DEFAULT_REPLICATION_FACTOR);

		if (replicationFactor < 1 || replicationFactor > 10) {
			throw new ConfigurationException(
					"Invalid replication factor: must be at lease 1 and not too large (<= 10), but was "
							+ replicationFactor);
		}

		// With the defaults, a read waits for one replica but a write must be acknowledged by all
		// replicas.
		readConsistency = readConsistencyValue(properties, READ_CONSISTENCY_KEY, ConsistencyLevel.ONE);
		writeConsistency = readConsistencyValue(properties, WRITE_CONSISTENCY_KEY, ConsistencyLevel.ALL);
	}

	/** Extracts and sets the timestamp generator parameter */
	private void readTimestampGenerator(Properties properties) {
		String timestampGeneratorName = properties.getProperty(TIMESTAMP_GENERATOR_KEY,
				DEFAULT_TIMESTAMP_GENERATOR.name());

		timestampGenerator = EnumUtils.valueOfIgnoreCase(ECassandraTimestampGenerator.class, timestampGeneratorName);

		// Here null means the name matched no constant. An unknown name surfaces as an unchecked
		// IllegalArgumentException rather than a ConfigurationException, and the message lists the
		// valid names in lower case.
		if (timestampGenerator == null) {
			throw new IllegalArgumentException("Invalid timestamp generator for Cassandra: " + timestampGeneratorName
					+ ". Valid timestamp generators are " + StringUtils.concat(ECassandraTimestampGenerator.values(), ", ").toLowerCase());
		}
	}

	/** Reads a {@link ConsistencyLevel} from configuration properties. */
	private static ConsistencyLevel readConsistencyValue(Properties properties, String key,
			ConsistencyLevel defaultLevel) {
		// The default goes in by enum name, so it takes the same case-insensitive parse as user
		// input.
		String consistencyLevelName = properties.getProperty(key, defaultLevel.name());

		ConsistencyLevel consistencyLevel = EnumUtils.valueOfIgnoreCase(ConsistencyLevel.class,
				consistencyLevelName);

		if (consistencyLevel == null) {
			throw new IllegalArgumentException("Invalid consistency level for Cassandra (" + key + "): "
					+ consistencyLevelName + ". Valid consistency levels are "
					+ StringUtils.concat(ConsistencyLevel.values(), ", ").toLowerCase());
		}
		return consistencyLevel;
	}
	
	/** Returns the keyspace */
	public String getKeyspace() {
		return keyspace;
	}
	
	/** Returns the host name */
	public String getHost() {
		return host;
	}
	
	/** @see #timestampGenerator */
	public ECassandraTimestampGenerator getTimestampGenerator() {
		return timestampGenerator;
	}
	
	/** @see #replicationFactor */
	public int getReplicationFactor() {
		return replicationFactor;
	}
	
	/** @see #readConsistency */
	public ConsistencyLevel getReadConsistency() {
		return readConsistency;
	}
	
	/** @see #writeConsistency */
	public ConsistencyLevel getWriteConsistency() {
		return writeConsistency;
	}

}
