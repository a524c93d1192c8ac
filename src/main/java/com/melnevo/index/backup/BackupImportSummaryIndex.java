/*
 * Persists BackupImportSummary values through the serialization-based value index base, registered
 * under INDEX_NAME with compressed storage and marked as a global index through IGlobalIndex.
 */
package com.melnevo.index.backup;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The index to store {@link BackupImportSummary} */
@AIndex(name = BackupImportSummaryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class BackupImportSummaryIndex extends SerializationBasedValueIndexBase<BackupImportSummary>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "baselines";

	/** Constructor. */
	public BackupImportSummaryIndex(IStore store) {
		super(store);
	}

}
