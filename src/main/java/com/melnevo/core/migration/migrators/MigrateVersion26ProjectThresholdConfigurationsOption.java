/*
 * Renames the serialized field thresholdConfigurationsWithBaseline of
 * ProjectThresholdConfigurationsOption to thresholdConfigurationsWithTimeSpecification. Only the
 * class definition in the entity pool changes; no instance is visited.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;

/**
 * Migrates the external project threshold configuration option index which is a
 * {@link org.solmerio.engine.index.shared.SingleObjectIndex} of
 * {@link com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption}.
 */
public class MigrateVersion26ProjectThresholdConfigurationsOption extends SerializedValueMigratorBase {

    public MigrateVersion26ProjectThresholdConfigurationsOption() {
        super(true);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V26;
    }

    @Override
    protected void migrate(SerializedEntityPool entityPool) {
        SerializedClass thresholdConfigurationOptionClass = entityPool
                .findClass("com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption");
        // Pools without this class are left unchanged.
        if (thresholdConfigurationOptionClass == null) {
            return;
        }

        SerializedFieldBase field = thresholdConfigurationOptionClass
                .getField("thresholdConfigurationsWithBaseline");
        // Renaming the class field is enough to carry every instance's stored values over to the
        // new name.
        field.setName("thresholdConfigurationsWithTimeSpecification");
    }
}
