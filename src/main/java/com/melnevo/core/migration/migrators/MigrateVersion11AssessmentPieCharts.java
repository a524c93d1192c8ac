package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Inserts the assessment thresholds parameter into assessment pie charts that have none. The inserted
 * value is <code>null</code>, which means the default thresholds.
 */
public class MigrateVersion11AssessmentPieCharts extends DashboardMigratorBase {

	/** The inserted parameter. */
	public static final String THRESHOLDS_PARAMETER_TEXT = "\"Assessment thresholds\": null";

	/** Constructor. */
	public MigrateVersion11AssessmentPieCharts() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return insertAssessmentThresholds(descriptorJSON);
	}

	/** Inserts the thresholds after the widget id of each assessment pie chart without them. */
	public static String insertAssessmentThresholds(String descriptorJSON) {
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widgetString -> {
			if (!widgetString.trim().startsWith("\"assessment-pie-chart")
					|| widgetString.contains("\"Assessment thresholds\"")) {
				return widgetString;
			}
			return widgetString.replaceFirst(",", "," + THRESHOLDS_PARAMETER_TEXT + ",");
		});
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V11;
	}
}
