package com.melnevo.core.migration.migrators;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

import com.google.gson.JsonParser;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;

/** Migrates stored dashboards as the storage migration does at start, value by value. */
public class DashboardMigrationTest {

	/** The key of the migrated value. */
	private static final byte[] KEY = StringUtils.stringToBytes("owner/template");

	/** The time parameter of a stored dashboard (template) gets the format of storage version 40. */
	@Test
	public void testMigrateStoredDashboard() throws Exception {
		DashboardTemplateDescriptor result = migrate(new MigrateVersion40Dashboards(),
				"{\"widgets\":[{\"widget-id\":\"findings-trend\",\"Trend\":{\"type\":\"timespan\",\"value\":\"30\"}},null]}");

		assertEquals(JsonParser.parseString(
				"{\"widgets\":[{\"widget-id\":\"findings-trend\",\"Trend\":{\"type\":\"TIMESPAN\",\"value\":{\"days\":30}}},null]}"),
				JsonParser.parseString(result.descriptorJSON));
		assertEquals("dashboard", result.name);
	}

	/** A descriptor that the migration can not read fails the migration of the store. */
	@Test(expected = StorageException.class)
	public void testBrokenDescriptorFails() throws Exception {
		migrate(new MigrateVersion40Dashboards(), "{\"no-widgets\":[]}");
	}

	/** Only the widgets of the migrated kind are changed when a descriptor is split into widgets. */
	@Test
	public void testOnlyMatchingWidgetsChange() {
		String descriptor = "{\"widgets\":[{\"widget-id\": \"findings-summary-table\",\"Baseline\":null,\"Show details\":true},"
				+ "{\"widget-id\": \"metric-table\",\"Baseline\":null}]}";

		assertEquals("{\"widgets\":[{\"widget-id\":\"findings-summary-table\",\"Show timespan text\": false,"
				+ MigrateVersion8Dashboards.TIME_PARAMETER_TEXT
				+ ",\"Show details\":true},{\"widget-id\": \"metric-table\",\"Baseline\":null}]}",
				MigrateVersion8Dashboards.updateFindingsSummaryWidgets(descriptor));
	}

	/** Stores a dashboard template with the descriptor JSON as the store holds it, migrates it and reads it back. */
	private static DashboardTemplateDescriptor migrate(DashboardMigratorBase migrator, String descriptorJSON) throws Exception {
		DashboardTemplateDescriptor descriptor = new DashboardTemplateDescriptor();
		descriptor.name = "dashboard";
		descriptor.owner = "owner";
		descriptor.descriptorJSON = descriptorJSON;
		Pair<byte[], byte[]> migrated = migrator.migrate(KEY, LZ4Utils.compress(StorageUtils.serialize(descriptor)));
		return StorageUtils.deserialize(LZ4Utils.decompress(migrated.getSecond()));
	}
}
