package org.solmerio.engine.index.migration;

/**
 * An enumeration of all storage system versions.
 * 
 * Implementation note: This class uses the natural enum order of
 * {@link EStorageSystemVersion#values()} to order the storage versions. This
 * means that a version labeled {@code STORAGE_SYSTEM_[x]} is of a later version
 * than any version named {@code STORAGE_SYSTEM_[y]} with {@code x > y}.
 */
public enum EStorageSystemVersion {

	// constants
	/**
	 * Initial version pre-dating other named versions. Its name does not
	 * follow the pattern of the other versions.
	 */
	VERSION_1_0_0,

	// named versions in increasing order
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
	 * The position of V16B places it after V16 and before V17. Ordering comes only from
	 * declaration order.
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
	STORAGE_SYSTEM_V46,
	STORAGE_SYSTEM_V47,
	STORAGE_SYSTEM_V48,
	/**
	 * New versions must be appended after this constant and never inserted earlier, because that
	 * would change the ordering. CURRENT_VERSION is always the last declared constant.
	 */
	STORAGE_SYSTEM_V49;

	/** The current storage system version. */
	public static final EStorageSystemVersion CURRENT_VERSION = values()[values().length-1];

}
