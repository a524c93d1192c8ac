package org.solmerio.engine.index.migration;

/**
 * Enum of all released storage system versions. This has to be extended when a new storage
 * system version is released and the corresponding migrations have to be added to the {@link StorageMigrationRegistry}
 * as well.
 * <p>
 * The ordinal value is the version counter, i.e. VERSION_1_0_0 is 0.
 */
public enum EStorageSystemVersion {
	/**
	 * The migration code compares and iterates ordinals, so new versions must only be appended at
	 * the end. Inserting or reordering shifts every later version.
	 */
	VERSION_1_0_0,
	STORAGE_SYSTEM_V2,
	STORAGE_SYSTEM_V3,
	STORAGE_SYSTEM_V4,
	STORAGE_SYSTEM_V5,
	STORAGE_SYSTEM_V6,
	STORAGE_SYSTEM_V7,
	STORAGE_SYSTEM_V8,
	STORAGE_SYSTEM_V9,
	STORAGE_SYSTEM_V10,
	STORAGE_SYSTEM_V11,
	STORAGE_SYSTEM_V12,
	STORAGE_SYSTEM_V13,
	STORAGE_SYSTEM_V14,
	STORAGE_SYSTEM_V15,
	STORAGE_SYSTEM_V16,
	/**
	 * This extra constant shifts later ordinals: V16 has ordinal 15, V16B has 16 and V17 has 17.
	 */
	STORAGE_SYSTEM_V16B,
	STORAGE_SYSTEM_V17,
	STORAGE_SYSTEM_V18,
	STORAGE_SYSTEM_V19,
	STORAGE_SYSTEM_V20,
	STORAGE_SYSTEM_V21,
	STORAGE_SYSTEM_V22,
	STORAGE_SYSTEM_V23,
	STORAGE_SYSTEM_V24,
	STORAGE_SYSTEM_V25,
	STORAGE_SYSTEM_V26,
	STORAGE_SYSTEM_V27,
	STORAGE_SYSTEM_V28,
	STORAGE_SYSTEM_V29,
	STORAGE_SYSTEM_V30,
	STORAGE_SYSTEM_V31,
	STORAGE_SYSTEM_V32,
	STORAGE_SYSTEM_V33,
	STORAGE_SYSTEM_V34,
	STORAGE_SYSTEM_V35,
	STORAGE_SYSTEM_V36,
	STORAGE_SYSTEM_V37,
	STORAGE_SYSTEM_V38,
	STORAGE_SYSTEM_V39,
	STORAGE_SYSTEM_V40,
	STORAGE_SYSTEM_V41,
	STORAGE_SYSTEM_V42,
	STORAGE_SYSTEM_V43,
	STORAGE_SYSTEM_V44,
	STORAGE_SYSTEM_V45,
	STORAGE_SYSTEM_V46;
	
	/** Current version. */
	public static final EStorageSystemVersion CURRENT_VERSION = values()[values().length - 1];
}
