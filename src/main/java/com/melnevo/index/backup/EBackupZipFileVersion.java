package com.melnevo.index.backup;

/**
 * Versions of the layout of the entry paths in a backup ZIP. The constants are ordered from oldest to newest; a
 * newer version renames the entries written by the one before it.
 */
public enum EBackupZipFileVersion {

	/** The initial layout; also assumed for files without a version entry. */
	FILE_VERSION_V1;

	/** The version written by the current backup writer. */
	public static final EBackupZipFileVersion CURRENT_VERSION = values()[values().length - 1];

	/** Returns the entry name of the previous layout as named in this version. */
	public String migrateEntryName(String entryName) {
		return entryName;
	}
}
