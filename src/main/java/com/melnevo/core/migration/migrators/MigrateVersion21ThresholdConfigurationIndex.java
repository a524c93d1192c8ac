package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates the external threshold configuration index which is a
 * {@link org.solmerio.engine.index.shared.LastChangeTrackingValueIndex} of
 * {@link com.melnevo.index.thresholds.ExternalThresholdConfiguration}.
 */
public class MigrateVersion21ThresholdConfigurationIndex extends MigrateLastChangeTrackingValueIndexBase {
    @Override
    public EStorageSystemVersion getVersion() {
        // The base class does all the work, and this class only binds it to V21.
        return EStorageSystemVersion.STORAGE_SYSTEM_V21;
    }
}
