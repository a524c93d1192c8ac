package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates dashboard descriptors by renaming options whose names changed.
 */
public class MigrateVersion46Dashboards extends DashboardMigratorBase {

	public MigrateVersion46Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceParameterNames(descriptorJSON);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V45;
	}

	/**
	 * Replaces the old names of some options with their new names.
	 */
	public static String replaceParameterNames(String descriptorJSON) {
		// replaceAll treats its first argument as a regular expression; these patterns contain no
		// special characters, so they match literally. Requiring the quote and colon limits the
		// renaming to object keys, leaving equal text in values untouched.
		descriptorJSON = descriptorJSON.replaceAll("\"Focus on changes\":", "\"Hide unchanged methods\":");
		descriptorJSON = descriptorJSON.replaceAll("\"Show only percent trend\":", "\"Show percent trend\":");
		descriptorJSON = descriptorJSON.replaceAll("\"Execution only\":", "\"Show execution\":");
		return descriptorJSON;
	}
}
