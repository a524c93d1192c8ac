package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/** Renames the text parameter of label widgets to "Label text". */
public class MigrateVersion34Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion34Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return updateLabelWidgetParameters(descriptorJSON);
	}

	/** Renames the parameter in all label widgets. */
	public static String updateLabelWidgetParameters(String descriptorJSON) {
		return splitByWidgetAndCorrectIfNeeded(descriptorJSON, widgetString -> {
			if (!widgetString.trim().startsWith("\"label\"")) {
				return widgetString;
			}
			return widgetString.replace("\"Text\":", "\"Label text\":");
		});
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V34;
	}
}
