package org.solmerio.engine.index.findings;

import java.util.Map;

import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Index for the findings schema.
 * 
 */
public class FindingsSchemaIndex
		extends SerializationBasedValueIndexBase<FindingTypeDescription> implements IRollbackableIndex {

	/** The index name. */
	public static final String INDEX_NAME = "findings-schema";

	/** Storage key for the findings schema. */
	private static final String FINDINGS_SCHEMA_KEY = "###findings-schema###";

	/** Constructor. */
	public FindingsSchemaIndex(IStore store) {
		super(store);
	}

	/** Hides the storage key of the findings schema. */
	protected boolean isHiddenKey(String key) {
		// The schema is stored in the same store as the type descriptions, so its key must be kept
		// apart from them.
		return FINDINGS_SCHEMA_KEY.equals(key);
	}

	/** Sets the findings schema. */
	public void setFindingsSchema(FindingsSchema findingsSchema) throws StorageException {
		// A null schema is rejected before anything is written.
		CCSMAssert.isNotNull(findingsSchema);
		// The key is fixed, so each call replaces the previously stored schema.
		store.putWithString(FINDINGS_SCHEMA_KEY, StorageUtils.serialize(findingsSchema));
	}

	/** Returns the findings schema. */
	public FindingsSchema getFindingsSchema() throws StorageException {
		return (FindingsSchema) StorageUtils.deserialize(store.getWithString(FINDINGS_SCHEMA_KEY));
	}

	/** Does nothing. */
	public void performRollback(Map<String, Long> timestampByBranch) {
		// nothing to do here
	}

}
