package org.solmerio.engine.index.migration;

/** Interface for migrators. */
public interface IStorageMigrator {

	/** Get the storage system version that this migrator migrates to. */
	public EStorageSystemVersion getVersion();

}
