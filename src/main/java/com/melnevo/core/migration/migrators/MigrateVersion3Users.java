/*
 * Serialized-value migrator that lower-cases each stored user in two places: the storage key and
 * the "username" field of the object stored under it. Both are lower-cased the same way, so a key
 * and the name inside its value stay alike in case.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Lower-cases the keys of stored users and their username field.
 */
public class MigrateVersion3Users extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion3Users() {
		super(true);
	}

	@Override
	protected byte[] migrateKey(byte[] key) {
		// The key bytes are decoded to a string, lower-cased and encoded back, e.g. the key "Bob"
		// becomes "bob".
		String keyValue = StringUtils.bytesToString(key);
		return StringUtils.stringToBytes(keyValue.toLowerCase());
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws IOException {
		for (SerializedObject entity : entityPool.getEntities(SerializedObject.class)) {
			int fieldValueHandle = (int) entity.getFieldValue("username");
			// The handle from the "username" field is resolved to its string object, whose value
			// is then overwritten in place.
			SerializedStringObject entityObject = entityPool.getEntity(fieldValueHandle, SerializedStringObject.class);
			String oldUsername = entityObject.getValue();
			entityObject.setValue(oldUsername.toLowerCase());
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}
}
