package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates the blacklist index which is encoded using the {@link LastChangeTrackingValueIndex} class.
 */
public class MigrateVersion19BlacklistIndex extends MigrateLastChangeTrackingValueIndexBase {

    /**
     * All migration logic is in the base class, and this class only binds it to V19.
     */
    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V19;
    }
}
