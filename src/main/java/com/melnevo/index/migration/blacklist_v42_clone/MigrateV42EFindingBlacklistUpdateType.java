package com.melnevo.index.migration.blacklist_v42_clone;

/**
 * Describes the finding blacklist events possible.
 *
 */
public enum MigrateV42EFindingBlacklistUpdateType {

	/**
	 * Indicates a finding was blacklisted.
	 *
	 */
	ADD("Finding blacklisted"),

	/**
	 * Indicates a finding was removed from the blacklist.
	 *
	 */
	REMOVE("Finding un-blacklisted");

	/** Message that describes the event. */
	private final String message;

	/** Constructor */
	private MigrateV42EFindingBlacklistUpdateType(String message) {
		// Enum serialization stores only the constant name, never this message, so ADD and REMOVE
		// must keep the original names.
		this.message = message;
	}

}
