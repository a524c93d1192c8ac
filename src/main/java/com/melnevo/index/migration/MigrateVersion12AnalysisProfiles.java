package com.melnevo.index.migration;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * Migrates the values of the store "analysis-profiles" to storage version 12; the entities keep
 * their content, so the values are only rewritten.
 */
public class MigrateVersion12AnalysisProfiles extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion12AnalysisProfiles() {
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
		return EStorageSystemVersion.STORAGE_SYSTEM_V12;
	}
}
