/*
 * Renames "Findings in ..." metric names to "Number of Findings in ..." in dashboard widget
 * descriptors and single metric widgets through the inherited metric-replacing migrate.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/** Migrates the "Findings in" metric names of dashboard widgets and single metric widgets to "Number of Findings in". */
public class MigrateVersion27NumberOfFindingsMetricName extends MetricReplacingDashboardMigratorBase {

	private static final String OLD_NUMBER_OF_FINDINGS_TEXT = "Findings in ";

	private static final String NEW_NUMBER_OF_FINDINGS_TEXT = "Number of Findings in ";

	public MigrateVersion27NumberOfFindingsMetricName() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V27;
	}

	@Override
	public String replaceXML(String descriptorJSON) {
		return migrate(descriptorJSON);
	}

	@Override
	protected String getWidgetDescriptorRegex(String metric) {
		// Whitespace around the colon is allowed here, and the replacement normalizes it: "m" :
		// "Findings in X" becomes "m": "Number of Findings in X".
		return "\"" + metric + "\"\\s*:\\s*\"" + OLD_NUMBER_OF_FINDINGS_TEXT;
	}

	@Override
	protected String getWidgetDescriptorReplacement(String metric) {
		return "\"" + metric + "\": \"" + NEW_NUMBER_OF_FINDINGS_TEXT;
	}

	@Override
	protected String getSingleMetricRegex() {
		// The leading quote keeps already migrated text from matching again, because in "Number of
		// Findings in " the old text follows "of ", not a quote.
		return "\"" + OLD_NUMBER_OF_FINDINGS_TEXT;
	}

	@Override
	protected String getSingleMetricReplacement() {
		return "\"" + NEW_NUMBER_OF_FINDINGS_TEXT;
	}
}
