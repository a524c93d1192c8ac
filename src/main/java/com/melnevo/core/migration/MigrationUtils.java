package com.melnevo.core.migration;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;

/** Utility methods for storage migrations. */
public class MigrationUtils {

	/**
	 * Renames classes in a serialized value: the class named at position i of the old names gets the name at
	 * position i of the new names. Returns the value serialized again.
	 */
	public static byte[] renameClasses(byte[] serializedValue, String[] oldNames, String[] newNames)
			throws StorageException {
		try {
			SerializedEntityPool pool = SerializedEntityParser.parse(serializedValue);
			for (int i = 0; i < oldNames.length; i++) {
				pool.renameClass(oldNames[i], newNames[i]);
			}
			return SerializedEntitySerializer.serializeToBytes(pool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
