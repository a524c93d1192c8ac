/*
 * Serialized-value migrator that lower-cases every user name in the "userNames" hash set of each
 * object in the entity pool, using the library's string transformation for hash sets.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;

/**
 * Lower-cases the user names stored in the userNames set of user groups.
 */
public class MigrateVersion3UserGroups extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion3UserGroups() {
		super(false);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		for (SerializedObject entity : entityPool.getEntities(SerializedObject.class)) {
			int fieldValueHandle = (int) entity.getFieldValue("userNames");
			SerializedObject entityObject = entityPool.getEntity(fieldValueHandle, SerializedObject.class);
			// Each string in the set is passed through the transformation below, e.g. "Alice"
			// becomes "alice", lower-cased under the default locale.
			SerializationMigrationUtils
					.transformStringsInHashSet(entityObject, new SerializationMigrationUtils.IStringTransformation() {
						@Override
						public String transform(String input) {
							return input.toLowerCase();
						}
					}, entityPool);
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}
}
