/*
 * Rewrites one stored entry during a storage migration. For the entry under a fixed key, it parses
 * the serialized entity graph, renames the class reference from the core package to the shared
 * package, and serializes the root entities again. Other key/value pairs are returned unchanged.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This migrator moves the serialized external analysis commit descriptor to the new package of
 * ParentedCommitDescriptor.
 */
public class MigrateVersion41ParentedCommitDescriptor extends BranchBasedStoreBatchMigratorBase {

	private static final String EXTERNAL_ANALYSIS_COMMIT_KEY = "#-#commit#-#";

	/** Constructor */
	public MigrateVersion41ParentedCommitDescriptor() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V41, true);
	}

	/** {@inheritDoc} */
	@Override
	protected Pair<byte[], byte[]> migrate(byte[] key, byte[] oldValue) throws StorageException {
		// The key bytes are decoded to a string and compared with the fixed marker; only an exact
		// match is migrated.
		if (EXTERNAL_ANALYSIS_COMMIT_KEY.equals(StringUtils.bytesToString(key))) {
			try {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(oldValue);
				SerializedClass clazz = entityPool.findClass("org.solmerio.engine.index.core.ParentedCommitDescriptor");

				// If no class with the old name is in the graph, the entry stays as it is, so a
				// second run changes nothing.
				if (clazz == null) {
					return new Pair<>(key, oldValue);
				}
				clazz.setName("org.solmerio.engine.index.shared.ParentedCommitDescriptor");
				// Serializing the root entities again writes the renamed class into the new value;
				// the key stays the same.
				byte[] newValue = SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
				return new Pair<>(key, newValue);

			} catch (IOException e) {
				// Parse and serialize failures are wrapped so they fit the method's
				// StorageException signature.
				throw new StorageException(e);
			}
		}
		return new Pair<>(key, oldValue);
	}

}
