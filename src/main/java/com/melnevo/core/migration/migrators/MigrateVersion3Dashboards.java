/*
 * Serialized-value migrator that lower-cases the user or group name in each dashboard access
 * entry. For each object in the entity pool it follows the "userAccessEntries" handle to a
 * serialized ArrayList and unpacks its elements. It then rewrites each entry's "userOrGroup"
 * string object in place.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;

/**
 * Lower-cases the user or group names stored in the access entries of dashboards.
 */
public class MigrateVersion3Dashboards extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion3Dashboards() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		for (SerializedObject entity : entityPool.getEntities(SerializedObject.class)) {
			int fieldValueHandle = (int) entity.getFieldValue("userAccessEntries");
			// A handle of 0 is skipped, so objects without an access list are left as they are.
			if (fieldValueHandle != 0) {
				SerializedObject entityObject =
						entityPool.getEntity(fieldValueHandle, SerializedObject.class);
				List<SerializedObject> list =
						SerializationMigrationUtils.getObjectsFromArrayList(entityObject, entityPool);
				for (SerializedObject dashboardAccessEntry : list) {
					int userGroupFieldHandle = (int) dashboardAccessEntry.getFieldValue("userOrGroup");
					SerializedStringObject usernameObject =
							entityPool.getEntity(userGroupFieldHandle, SerializedStringObject.class);
					String value = usernameObject.getValue();
					// toLowerCase with no argument uses the default locale, e.g. "Admins" becomes
					// "admins". The string object is changed within the pool rather than replaced
					// by a new one.
					usernameObject.setValue(value.toLowerCase());
				}
			}
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}
}
