package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/** Replaces the old trend format, the name of a baseline, by a baseline parameter. */
public class MigrateVersion6Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion6Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceOldTrendFormat(descriptorJSON);
	}

	/**
	 * Replaces e.g. <code>"Trend": "Release 1"</code> by
	 * <code>"Trend": {"type": "baseline", "value": "Release 1"}</code>.
	 */
	public static String replaceOldTrendFormat(String descriptorJSON) {
		return descriptorJSON.replaceAll("\"Trend\"\\s*:\\s*(\"[^\"]*\")",
				"\"Trend\": {\"type\": \"baseline\", \"value\": $1}");
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V6;
	}
}
