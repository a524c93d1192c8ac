package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Removes the project option project.duration (The duration of the project).
 */
public class MigrateVersion25RemoveProjectDurationOption extends KeyRemovalMigratorBase {

	@Override
	protected boolean isKeyToBeDeleted(String key) {
		// The colon is part of the suffix, so "p1:project.duration" is removed but
		// "p1:myproject.duration" is kept.
		return key.endsWith(":project.duration");
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V25;
	}
}
