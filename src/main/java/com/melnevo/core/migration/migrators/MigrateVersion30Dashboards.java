package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnevo.core.migration.MigrationException;

/**
 * Updates the metrics filter configuration of widgets: a <code>"Filters"</code> list becomes an object that
 * holds the list under <code>"filters"</code>.
 */
public class MigrateVersion30Dashboards extends DashboardMigratorBase {

	/** Name of the filter parameter of widgets. */
	public static final String FILTERS_PARAMETER = "Filters";

	/** Name of the list in the filter parameter. */
	public static final String FILTER_LIST_KEY = "filters";

	/** Constructor. */
	public MigrateVersion30Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonDescriptorMigrator(MigrateVersion30Dashboards::updateMetricsFilterConfiguration)
				.migrate(descriptorJSON);
	}

	/** Updates the filter configuration in the descriptor JSON of the XML of a dashboard. */
	public static String updateMetricsFilterConfigurationFromXML(String xml) throws MigrationException {
		return migrateJsonInDescriptorXml(xml, MigrateVersion30Dashboards::updateMetricsFilterConfiguration);
	}

	/** Updates the filter configuration of all widgets of the descriptor. */
	public static JsonObject updateMetricsFilterConfiguration(JsonObject descriptor) {
		for (JsonElement widget : descriptor.getAsJsonArray("widgets")) {
			if (!widget.isJsonObject()) {
				continue;
			}
			JsonElement filters = widget.getAsJsonObject().get(FILTERS_PARAMETER);
			if (filters != null && filters.isJsonArray()) {
				JsonObject filterConfiguration = new JsonObject();
				filterConfiguration.add(FILTER_LIST_KEY, filters);
				widget.getAsJsonObject().add(FILTERS_PARAMETER, filterConfiguration);
			}
		}
		return descriptor;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V30;
	}
}
