package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

/**
 * Migrates the notification rules, whose store is renamed to "findings-notification-rules" in this
 * version: the rules become findings notification rules.
 */
public class MigrateVersion13NotificationRules extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion13NotificationRules() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	protected void migrate(SerializedEntityPool pool) {
		renameClass("com.melnevo.index.notifications.NotificationRule",
				"com.melnevo.index.notifications.findings.FindingsNotificationRule", pool);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V13;
	}
}
