package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/** Replaces the old trend format, a number of days, by a timespan parameter. */
public class MigrateVersion5Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion5Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return replaceOldTrendFormat(descriptorJSON);
	}

	/** Replaces e.g. <code>"Trend": 30</code> by <code>"Trend": {"type": "timespan", "value": 30}</code>. */
	public static String replaceOldTrendFormat(String descriptorJSON) {
		return descriptorJSON.replaceAll("\"Trend\"\\s*:\\s*(\\d+)", "\"Trend\": {\"type\": \"timespan\", \"value\": $1}");
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V5;
	}
}
