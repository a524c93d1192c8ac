package com.melnevo.core.migration.migrators;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Switches all compressed values of all stores from the compression of {@link ByteArrayUtils} to LZ4.
 * Values that do not decompress were not compressed and stay as they are.
 */
public class MigrateVersion39Compression implements IPointwiseStorageMigrator {

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V39;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		try {
			return new Pair<>(key, LZ4Utils.compress(ByteArrayUtils.decompress(value)));
		} catch (IOException e) {
			return new Pair<>(key, value);
		}
	}
}
