package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Value pair of partition and uniform path, usable as a map key; either field may be null.
 */
public class PartitionAndPath implements Serializable {

	/** ID for serialized form. */
	private static final long serialVersionUID = 1;

	private final String partition;

	private final String uniformPath;

	/** Constructor. */
	public PartitionAndPath(String partition, String uniformPath) {
		this.partition = partition;
		this.uniformPath = uniformPath;
	}

	/** Constructor. */
	public PartitionAndPath(Pair<String, String> partitionAndPath) {
		this(partitionAndPath.getFirst(), partitionAndPath.getSecond());
	}

	/** Get partition. */
	public String getPartition() {
		return partition;
	}

	/** Get uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * {@inheritDoc}
	 * <br> <br>
	 * Compute the hash code of the partition and uniform path
	 */
	@Override
	public int hashCode() {
		// Consistent with equals: uses both fields and tolerates null.
		return Objects.hash(partition, uniformPath);
	}

	/**
	 * {@inheritDoc}
	 * <br> <br>
	 * Compare the partition and uniform paths
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// getClass instead of instanceof, so an instance of a subclass never equals a
		// PartitionAndPath.
		if (o == null || getClass() != o.getClass())
			return false;
		PartitionAndPath that = (PartitionAndPath) o;
		return Objects.equals(partition, that.partition) && Objects
				.equals(uniformPath, that.uniformPath);
	}
}
