/*
 * Batch migrator over a branch-based store that renames the serialized ParentedCommitDescriptor
 * class from the index.core package to index.shared. Only the value stored under the
 * "#-#commit#-#" key is parsed, and every other entry passes through unchanged.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.string.StringUtils;

/** Migrator for @ParentedCommitDescriptor location */
public class MigrateVersion41ParentedCommitDescriptor extends BranchBasedStoreBatchMigratorBase {

	/** Constructor. */
	public MigrateVersion41ParentedCommitDescriptor() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V41, true);
	}

	@Override
	protected byte[] migrate(byte[] key, byte[] value) throws StorageException {
		if ("#-#commit#-#".equals(StringUtils.bytesToString(key))) {
			try {
				SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
				SerializedClass clazz = entityPool
						.findClass("org.solmerio.engine.index.core.ParentedCommitDescriptor");

				// If the old class name is not in the pool, the original bytes are returned
				// without re-serialization.
				if (clazz == null) {
					return value;
				}

				// Only the class name changes. The root entities are then serialized again under
				// the renamed class.
				clazz.setName("org.solmerio.engine.index.shared.ParentedCommitDescriptor");

				return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());

			} catch (IOException e) {
				// Parse and serialization failures surface as StorageException.
				throw new StorageException(e);
			}
		}
		return value;
	}
}
