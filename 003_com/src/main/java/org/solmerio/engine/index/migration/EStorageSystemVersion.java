package org.solmerio.engine.index.migration;

/**
 * Enum to represent different storage system versions. Can be used to associate
 * migrators with a given version, such that data is being migrated be from said
 * version to the next one.
 */
public enum EStorageSystemVersion {

	/** Version 1.0.0 of the SolmeRio storage system. */
	VERSION_1_0_0,
	/** Version 2 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V2,
	/** Version 3 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V3,
	/** Version 4 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V4,
	/** Version 5 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V5,
	/** Version 6 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V6,
	/** Version 7 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V7,
	/** Version 8 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V8,
	/** Version 9 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V9,
	/** Version 10 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V10,
	/** Version 11 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V11,
	/** Version 12 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V12,
	/** Version 13 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V13,
	/** Version 14 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V14,
	/** Version 15 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V15,
	/** Version 16 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V16,
	/** Intermediate version 16b of the SolmeRio storage system. */
	STORAGE_SYSTEM_V16B,
	/** Version 17 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V17,
	/** Version 18 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V18,
	/** Version 19 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V19,
	/** Version 20 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V20,
	/** Version 21 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V21,
	/** Version 22 of the SolmeRio storage system. */
	STORAGE_SYSTEM_V22,
	/** Version 23 of the SolmeRio storage system */
	STORAGE_SYSTEM_V23,
	/** Version 24 of the SolmeRio storage system */
	STORAGE_SYSTEM_V24,
	/** Version 25 of the SolmeRio storage system */
	STORAGE_SYSTEM_V25,
	/** Version 26 of the SolmeRio storage system */
	STORAGE_SYSTEM_V26,
	/** Version 27 of the SolmeRio storage system */
	STORAGE_SYSTEM_V27,
	/** Version 28 of the SolmeRio storage system */
	STORAGE_SYSTEM_V28,
	/** Version 29 of the SolmeRio storage system */
	STORAGE_SYSTEM_V29,
	/** Version 30 of the SolmeRio storage system */
	STORAGE_SYSTEM_V30,
	/** Version 31 of the SolmeRio storage system */
	STORAGE_SYSTEM_V31,
	/** Version 32 of the SolmeRio storage system */
	STORAGE_SYSTEM_V32,
	/** Version 33 of the SolmeRio storage system */
	STORAGE_SYSTEM_V33,
	/** Version 34 of the SolmeRio storage system */
	STORAGE_SYSTEM_V34;

	/** The current version of the storage system, i.e. the latest one. */
	public static final EStorageSystemVersion CURRENT_VERSION = values()[values().length
			- 1];

}
