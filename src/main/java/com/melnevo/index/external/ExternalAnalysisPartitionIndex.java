/*
 * Stores external analysis partitions per project, compressed and without rollback, and checks
 * that partition names fit the result index's key scheme.
 */
package com.melnevo.index.external;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An {@link AIndex} for the external analysis partitions.
 */
@AIndex(name = ExternalAnalysisPartitionIndex.NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ExternalAnalysisPartitionIndex extends PartitionIndexBase implements IProjectIndex {

	/** Index name. */
	public static final String NAME = "external-analysis-partitions";

	/** Constructor. */
    public ExternalAnalysisPartitionIndex(IStore store) {
		super(store);
	}

	/** Ensures that the given name can be used as partition name. */
	public static void validatePartitionName(String name) throws StorageException {
		// An empty name would yield keys that start directly with the separator, e.g.
		// "##src/A.java".
		if (name.isEmpty()) {
			throw new StorageException("Partition name may not be empty.");
		}

		// Result keys are partition + "##" + path, and splitKey expects exactly two parts, so a
		// partition "a##b" with path "c" would give "a##b##c" and could not be split back.
		if (name.contains(ExternalAnalysisResultIndex.PARTITION_SEPARATOR)) {
			throw new StorageException(
					"Partition name may not contain '" + ExternalAnalysisResultIndex.PARTITION_SEPARATOR + "'.");
		}
	}

}
