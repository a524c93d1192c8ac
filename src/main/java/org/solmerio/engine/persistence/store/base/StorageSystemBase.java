package org.solmerio.engine.persistence.store.base;

import java.io.File;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Base class for storage systems. */
public abstract class StorageSystemBase implements IStorageSystem {

	/**
	 * Ensures that the directory exists and is a writable directory.
	 * 
	 * @throws StorageException
	 *             if the directory can not be created or is not writable.
	 */
	protected static void ensureStorageDirectory(File dir) throws StorageException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new StorageException("Could not create storage directory " + dir.getAbsolutePath());
		}
		if (!dir.canWrite()) {
			throw new StorageException("Storage directory " + dir.getAbsolutePath() + " is not writable");
		}
	}
}
