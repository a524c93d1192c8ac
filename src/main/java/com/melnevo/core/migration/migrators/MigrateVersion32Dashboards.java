package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Changes the boolean option "Show details (groups only)" of the findings summary widgets (see
 * {@link MigrateVersion29Dashboards}) to the option "Show details" that names what is shown.
 */
public class MigrateVersion32Dashboards extends DashboardMigratorBase {

	/** Constructor. */
	public MigrateVersion32Dashboards() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return changeShowDetailsOption(descriptorJSON);
	}

	/** Replaces the boolean option: true shows the details of groups, false none. */
	public static String changeShowDetailsOption(String descriptorJSON) {
		String parameter = "\"" + MigrateVersion29Dashboards.SHOW_DETAILS_PARAMETER.replace("(", "\\(")
				.replace(")", "\\)") + "\"\\s*:\\s*";
		return descriptorJSON.replaceAll(parameter + "true", "\"Show details\": \"Groups\"")
				.replaceAll(parameter + "false", "\"Show details\": \"None\"");
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V32;
	}
}
