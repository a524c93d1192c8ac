/*
 * Replaces the metric name "Test Coverage" with "Line Coverage" in dashboard descriptors by
 * supplying match and replacement strings to the inherited metric-replacing migrate.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Updates all dashboards so that the {@value #LINE_COVERAGE} metric is used everywhere instead of
 * {@value #TEST_COVERAGE}.
 */
public class MigrateVersion14Dashboards extends MetricReplacingDashboardMigratorBase {

    private static final String TEST_COVERAGE = "Test Coverage";

    private static final String LINE_COVERAGE = "Line Coverage";

    public MigrateVersion14Dashboards() {
        super(true);
    }

    @Override
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V14;
    }

    @Override
    public String replaceXML(String descriptorJSON) {
        // Delegates to the inherited migrate, which is given the four hook strings below.
        return migrate(descriptorJSON);
    }

    @Override
    protected String getWidgetDescriptorRegex(String metric) {
        // For a metric key m this matches "m": "Test Coverage" with exactly one space after the
        // colon; a descriptor written as "m":"Test Coverage" would not match.
        return "\"" + metric + "\": \"" + TEST_COVERAGE + "\"";
    }

    @Override
    protected String getWidgetDescriptorReplacement(String metric) {
        return "\"" + metric + "\": \"" + LINE_COVERAGE + "\"";
    }

    @Override
    protected String getSingleMetricRegex() {
        return TEST_COVERAGE;
    }

    @Override
    protected String getSingleMetricReplacement() {
        return LINE_COVERAGE;
    }
}
