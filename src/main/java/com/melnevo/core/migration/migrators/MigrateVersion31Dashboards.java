/*
 * Fills in missing filter lists in stored dashboard descriptors. Each widget whose "Filters"
 * parameter is an object without a "filters" key gets an empty list. The base class calls
 * migrateDescriptorJSON on each descriptor, and this lambda is handed to
 * SafeJsonDescriptorMigrator.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.melnevo.core.migration.MigrationException;

/**
 * Completes the filter configurations of {@link MigrateVersion30Dashboards}: a filter object of a widget
 * without a filter list gets an empty one.
 */
public class MigrateVersion31Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion31Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) throws MigrationException {
		return new SafeJsonDescriptorMigrator(descriptor -> {
			for (JsonElement widget : descriptor.getAsJsonArray("widgets")) {
				// Entries that are not objects are skipped, because getAsJsonObject would throw on
				// them.
				if (!widget.isJsonObject()) {
					continue;
				}
				JsonElement filters = widget.getAsJsonObject().get(MigrateVersion30Dashboards.FILTERS_PARAMETER);
				// Only objects change, and an existing list is kept, so a second run changes
				// nothing. A missing parameter or a list still in the old form stays as it is.
				if (filters != null && filters.isJsonObject()
						&& !filters.getAsJsonObject().has(MigrateVersion30Dashboards.FILTER_LIST_KEY)) {
					filters.getAsJsonObject().add(MigrateVersion30Dashboards.FILTER_LIST_KEY, new JsonArray());
				}
			}
			return descriptor;
		}).migrate(descriptorJSON);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V31;
	}
}
