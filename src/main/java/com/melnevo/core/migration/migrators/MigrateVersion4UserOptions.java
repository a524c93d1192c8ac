package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

/**
 * Migrates the values of the store "user-options" to storage version 4; the entities keep their content, so the values are only rewritten.
 */
public class MigrateVersion4UserOptions extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion4UserOptions() {
		super(true);
	}

	/** {@inheritDoc} The values are read and written again in the serialization format of this version. */
	@Override
	protected void migrate(SerializedEntityPool pool) {
		// the entities keep their content
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V4;
	}
}
