/*
 * Renames the field name to ruleName in the serialized FindingsNotificationRule class, changing
 * only the class definition and no instance values.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * Migrates the notifications indexer entries of type {@code FindingsNotificationRule} by renaming the name field to
 * ruleName.
 */
public class MigrateVersion18NotificationRules extends SerializedValueMigratorBase {

    public MigrateVersion18NotificationRules() {
        super(true);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V18;
    }

    @Override
    protected void migrate(SerializedEntityPool entityPool) {
        SerializedClass findingsNotificationRuleClass = entityPool
                .findClass("com.melnevo.index.notifications.findings.FindingsNotificationRule");
        // When the pool holds no such class, the value is left unchanged.
        if (findingsNotificationRuleClass != null) {
            findingsNotificationRuleClass.getField("name").setName("ruleName");
        }
    }
}
