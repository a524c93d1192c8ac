package com.melnevo.index.external.update;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Index of the timestamp of the last upload of external analysis results to each partition. */
@AIndex(name = "external-results-partition-last-update", options = { EStorageOption.BRANCHED })
public class ExternalResultsPartitionLastUpdateIndex extends SerializationBasedValueIndexBase<Long>
		implements IProjectIndex {

	/** Constructor. */
	public ExternalResultsPartitionLastUpdateIndex(IStore store) {
		super(store);
	}

	/** Returns the timestamp of the last upload by partition. */
	public Map<String, Long> getPartitionToLastUpdateMap() throws StorageException {
		Map<String, Long> result = new HashMap<>();
		for (Pair<String, Long> entry : getAllEntries()) {
			result.put(entry.getFirst(), entry.getSecond());
		}
		return result;
	}
}
