package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Migrates {@code com.melnevo.index.architecture.ExternalArchitectureUploadIndex}, a simple value index mapping from
 * integers to byte arrays. This migration compresses all values in the index.
 */
public class MigrateVersion24ExternalArchitectureUploadIndex implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V24;
	}

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		// The key passes through unchanged, and every value is compressed, empty ones included.
		return new Pair<>(key, ByteArrayUtils.compress(value));
	}
}
