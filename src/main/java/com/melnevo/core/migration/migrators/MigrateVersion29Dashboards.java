package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Updates all dashboards to fit the new findings details parameter names.
 */
public class MigrateVersion29Dashboards extends DashboardMigratorBase {

	/** Replacement for {@code "Show details"} */
	public static final String SHOW_DETAILS_PARAMETER = "Show details (groups only)";

	/** Replacement for {@code "Show assessment"} */
	public static final String ASSESSMENT_FILTER_PARAMETER = "Assessment filter";

	/** Parameter added to all findings summary widgets. */
	public static final String SELECTED_CATEGORIES_PARAMETER = "Selected categories";

	public MigrateVersion29Dashboards() {
		super(true);
	}

	@Override
	public String replaceXML(String descriptorJSON) {
		return replaceParameterNames(descriptorJSON);
	}

	/**
	 * In all findings summary widgets, replaces {@code "Show details"} with {@value #SHOW_DETAILS_PARAMETER},
	 * replaces the {@code "Show assessment"} option with an {@value #ASSESSMENT_FILTER_PARAMETER} option showing all,
	 * and adds an empty {@value #SELECTED_CATEGORIES_PARAMETER} option.
	 */
	public static String replaceParameterNames(String descriptorJSON) {
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widgetString -> {
			// Only widgets whose trimmed text starts with a "findings-summary- key are changed,
			// and all others are returned as is.
			if (!widgetString.trim().startsWith("\"findings-summary-")) {
				return widgetString;
			}

			// This is a plain text replace, not a regex, and every occurrence in the widget is
			// replaced.
			String result = widgetString.replace("\"Show details\"",
					"\"" + SHOW_DETAILS_PARAMETER + "\"");
			// The old assessment value is discarded, and the new option is always "Show all".
			result = result.replaceFirst("\"Show assessment\":\\s*\\w+",
					"\"" + ASSESSMENT_FILTER_PARAMETER + "\": \"Show all\"");
			// The new option goes before the first "},{" boundary. For example, "x": 1 }, {
			// becomes "x": 1,\n"Selected categories": ""},{.
			result = result.replaceFirst("\\s*\\}\\,\\s*\\{",
					",\n\"" + SELECTED_CATEGORIES_PARAMETER + "\": \"\"},{");
			// The last object, closed by "}]", gets the same empty option.
			result = result.replaceFirst("\\s*\\}\\s*\\]", ",\n\"" + SELECTED_CATEGORIES_PARAMETER + "\": \"\"}]");
			return result;
		});
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V29;
	}
}
