/*
 * Marks every option key ending in ":tga.tfs-build-support" for deletion through the key-removal
 * base class.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Removes the project option tga.tfs-build-support (TFS build support).
 */
public class MigrateVersion20RemoveTfsBuildSupportOption extends KeyRemovalMigratorBase {

	public static final String KEYS_TO_DELETE_SUFFIX = ":tga.tfs-build-support";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V20;
	}

	@Override
	protected boolean isKeyToBeDeleted(String key) {
		// Example: "p1:tga.tfs-build-support" is deleted, while "tga.tfs-build-support" without a
		// colon is kept.
		return key.endsWith(KEYS_TO_DELETE_SUFFIX);
	}
}
