package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/** Inserts the "Align center" parameter, switched on, into label widgets that have none. */
public class MigrateVersion37Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion37Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return updateLabelWidgetParameters(descriptorJSON);
	}

	/** Inserts the parameter after the widget id of each label widget. */
	public static String updateLabelWidgetParameters(String descriptorJSON) {
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widgetString -> {
			if (!widgetString.trim().startsWith("\"label\"") || widgetString.contains("\"Align center\"")) {
				return widgetString;
			}
			return widgetString.replaceFirst(",", MigrateVersion38Dashboards.ALIGN_CENTER_PARAMETER_TEXT);
		});
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V37;
	}
}
