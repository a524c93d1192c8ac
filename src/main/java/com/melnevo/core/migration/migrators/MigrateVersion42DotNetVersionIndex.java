/*
 * Pointwise storage migrator that turns a stored LZ4-compressed long timestamp into a
 * CommitDescriptor on a fixed branch name. The key is kept, and the new descriptor is serialized
 * and compressed again.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Migrator for .Net Version Index, CommitDescriptor instead of long timestamp */
public class MigrateVersion42DotNetVersionIndex implements IPointwiseStorageMigrator {

	private static final String DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS = "##ext-main-branch##";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V42;
	}

	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// The decompressed bytes are read as a single long, which becomes the descriptor's
		// timestamp on the branch DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS.
		long oldValue = ByteArrayUtils.byteArrayToLong(LZ4Utils.decompress(value));
		CommitDescriptor newValue = new CommitDescriptor(DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS, oldValue);
		return new Pair<byte[], byte[]>(key, LZ4Utils.compress(StorageUtils.serialize(newValue)));
	}
}
