package com.melnevo.core.migration.store;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Compresses every value of a store that becomes a compressed index in the given version, with the
 * compression of that version (see {@link SerializedValueMigratorBase}).
 */
public class MigrateToCompressedIndex implements IPointwiseStorageMigrator {

	/** The version in which the store becomes compressed. */
	private final EStorageSystemVersion version;

	/** Constructor. */
	public MigrateToCompressedIndex(EStorageSystemVersion version) {
		this.version = version;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		if (version.ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V39.ordinal()) {
			return new Pair<>(key, ByteArrayUtils.compress(value));
		}
		return new Pair<>(key, LZ4Utils.compress(value));
	}
}
