/*
 * Dashboard descriptor migration that edits findings-summary widgets as text. It drops a
 * "Baseline" parameter and inserts "Findings since" (a zero timespan) and "Show timespan text"
 * (false) where they are absent. The base class splits the descriptor into per-widget strings.
 * Each string is then changed with string search, regex and substring operations rather than a
 * JSON parser.
 */
package com.melnevo.core.migration.migrators;

import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migrates 'FindingsSummary' widgets to have a 'Findings since' parameter instead of a 'Baseline' parameter.
 */
public class MigrateVersion8Dashboards extends DashboardMigratorBase {

	public static final String TIME_PARAMETER_TEXT = "\"Findings since\":{\"type\":\"timespan\",\"value\":0}";
	public static final String SHOW_TIMESPAN_TEXT_PARAMTER_TEXT = "\"Show timespan text\": false";

	/** Constructor. */
	public MigrateVersion8Dashboards() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V8;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return MigrateVersion8Dashboards.updateFindingsSummaryWidgets(descriptorJSON);
	}

	/**
	 * @see MigrateVersion8Dashboards class docs.
	 */
	public static String updateFindingsSummaryWidgets(String descriptorJSON) {
		return DashboardMigratorBase.splitByWidgetAndCorrectIfNeeded(descriptorJSON,
				widgetString -> {
					// Only widget strings whose trimmed text starts with a quoted key beginning
					// with "findings-summary-" are changed. All others are returned as they are.
					if (!widgetString.trim().startsWith("\"findings-summary-")) {
						return widgetString;
					}
					if (widgetStringContainsParameter(widgetString, "Baseline")) {
						widgetString = removeBaselineParameter(widgetString);
					}
					widgetString = insertParameterIfNotContained(widgetString, "Findings since", TIME_PARAMETER_TEXT);
					widgetString = insertParameterIfNotContained(widgetString, "Show timespan text", SHOW_TIMESPAN_TEXT_PARAMTER_TEXT);
					return widgetString;
				});
	}

	private static String removeBaselineParameter(String widgetString) {
		// Matches the colon, a null or double-quoted string value and one optional comma. Values
		// of any other kind are not matched and stay in place.
		String regexUntilParameterContentEnd = "\\s*:\\s*(null|\\\".*?\\\"),?";
		String baseline = "\"Baseline\"";

		int startOffset = widgetString.indexOf(baseline);
		String beforeParameter = widgetString.substring(0, startOffset).trim();
		String afterParameter = widgetString.substring(startOffset + baseline.length()).replaceFirst(regexUntilParameterContentEnd, "")
				.trim();

		// Example: "a":1, "Baseline": null} splits into "a":1, and }. The trailing comma is then
		// dropped, giving "a":1}.
		if (beforeParameter.endsWith(",") && afterParameter.startsWith("}")) {
			beforeParameter = beforeParameter.substring(0, beforeParameter.length() - 1);
		}

		return beforeParameter + afterParameter;
	}

	private static String insertParameterIfNotContained(String widgetString, String parameterName, String parameterText) {
		if (!widgetStringContainsParameter(widgetString, parameterName)) {
			widgetString = insertParameter(widgetString, parameterText);
		}

		return widgetString;
	}

	private static String insertParameter(String widgetString, String parameterText) {
		// Inserts the parameter text after the first comma of the widget string.
		return widgetString.replaceFirst(",", "," + parameterText + ",");
	}

	private static boolean widgetStringContainsParameter(String widgetString, String parameterName) {
		// The name must be preceded by a comma and followed by a colon. A parameter that is the
		// first entry after an opening brace therefore does not count as contained.
		Pattern pattern = Pattern.compile(",\\s*\"" + Pattern.quote(parameterName) + "\"\\s*:");
		return pattern.matcher(widgetString).find();
	}

}
