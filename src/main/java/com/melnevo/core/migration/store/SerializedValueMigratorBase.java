package com.melnevo.core.migration.store;

import com.melnevo.core.migration.MigrationException;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * Base class for migrations for changes in serialized value classes. Note that
 * the migrations need to be registered with their version in
 * {@link StoreMigrations}.
 */
public abstract class SerializedValueMigratorBase implements IPointwiseStorageMigrator {

	/** Whether the stored values are compressed. */
	private final boolean compressed;

	/** Constructor. */
	public SerializedValueMigratorBase(boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * Migrates the given key-value pair. Pairs with hidden keys are returned
	 * unchanged. Deletion values are kept as they are, while their key is still
	 * migrated.
	 */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Hidden keys skip decompression and parsing; the pair comes back byte for byte, still
		// compressed if the store is.
		if (isHiddenKey(key)) {
			return new Pair<>(key, value);
		}

		try {
			if (compressed) {
				// Decompression comes first because the deletion check and the parser both need
				// the plain bytes.
				value = decompress(value);
			}

			byte[] newValue = value;
			// Deletion values are not parsed, but they are still recompressed and their key still
			// goes through migrateKey.
			if (!HistorizingStoreBase.isDeletionValue(value)) {
				SerializedEntityPool pool = SerializedEntityParser.parse(value);
				migrate(pool);
				newValue = serializeNewValue(pool);
			}
			if (compressed) {
				newValue = compress(newValue);
			}
			return new Pair<>(migrateKey(key), newValue);
		} catch (IOException | MigrationException e) {
			// IO and migration failures are both reported as StorageException.
			throw new StorageException(e);
		}
	}

	/** Compresses a given value using the appropriate algorithm. */
	private byte[] compress(byte[] value) {
		// Versions before V39 use ByteArrayUtils compression, V39 and later LZ4. This relies on
		// enum declaration order. compress and decompress use the same test, so a value is
		// rewritten in the format it was read in.
		if (getVersion().ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V39.ordinal()) {
			return ByteArrayUtils.compress(value);
		} else {
			return LZ4Utils.compress(value);
		}
	}

	/**
	 * Decompresses the given value using the appropriate algorithm.
	 */
	private byte[] decompress(byte[] value) throws IOException {
		if (getVersion().ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V39.ordinal()) {
			return ByteArrayUtils.decompress(value);
		} else {
			return LZ4Utils.decompress(value);
		}
	}

	/**
	 * Returns whether the given key should be hidden from
	 * {@link #migrate(SerializedEntityPool)}. In that case the pair will be
	 * returned unchanged. The default behavior is to never hide values.
	 * Subclasses can override this to save processing.
	 */
	protected boolean isHiddenKey(byte[] key) {
		return false;
	}

	/**
	 * Serializes the given entity pool. This default implementation re-serializes
	 * the pool before returning. Subclasses can override this to specify custom
	 * handling.
	 */
	protected byte[] serializeNewValue(SerializedEntityPool pool) throws StorageException {
		try {
			return SerializedEntitySerializer.serializeToBytes(pool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Migrates the given key. The default is not to migrate the key. Subclasses
	 * can override to specify custom behavior.
	 */
	protected byte[] migrateKey(byte[] key) {
		return key;
	}

	/**
	 * Migrates the given entity pool. After this call, the entities in the
	 * pool are themselves expected to be migrated. To this end other methods
	 * in this class should be used.
	 */
	protected abstract void migrate(SerializedEntityPool pool)
			throws StorageException, IOException, MigrationException;

	/**
	 * Changes all occurrences of the class {@code oldName} to {@code newName} in
	 * the given pool.
	 */
	protected void renameClass(String oldName, String newName, SerializedEntityPool pool) {
		pool.renameClass(oldName, newName);
	}

	/**
	 * Changes the serial UID of the given class.
	 */
	protected void setSerialVersionUID(String className, long serialVersionUID, SerializedEntityPool pool) {
		SerializedClass shallowClass = pool.findClass(className);
		// If the class does not occur in the pool, nothing changes.
		if (shallowClass != null) {
			shallowClass.setSerialVersionUid(serialVersionUID);
		}
	}
}
