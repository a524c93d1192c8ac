package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion40Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;

/** Versions of the {@link DashboardTemplateDescriptor}. */
public enum EDashboardTemplateDescriptorVersion implements IXmlFileVersion<DashboardTemplateDescriptor> {

	/**
	 * The initial version of the {@link DashboardTemplateDescriptor}.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_1 {
		// Version 1 has no predecessor to convert from, so any request to migrate into it fails.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},
	/**
	 * Migrate the {@link DashboardTemplateDescriptor} from the initial version to version 2.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_2 {
		// Each later constant turns XML of the constant before it into its own version, as its doc
		// states. The declaration order therefore defines the migration sequence.
		@Override
		public String migrate(String xml) {
			return MigrateVersion8Dashboards.updateFindingsSummaryWidgets(xml);
		}
	},
	/**
	 * Migrate the {@link DashboardTemplateDescriptor} from version 2 to version 3.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_3 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion11AssessmentPieCharts.insertAssessmentThresholds(xml);
		}
	},
	/**
	 * Migrate the {@link DashboardTemplateDescriptor} from version 3 to version 4.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_4 {
		@Override
		public String migrate(String xml) {
			return new MigrateVersion14Dashboards().migrate(xml);
		}
	},
	/**
	 * Migrate the {@link DashboardTemplateDescriptor} from version 4 to version 5.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_5 {
		@Override
		public String migrate(String xml) {
			return new MigrateVersion27NumberOfFindingsMetricName().migrate(xml);
		}
	},
	/**
	 * Migrate the {@link DashboardTemplateDescriptor} from version 5 to version 6.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_6 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new MigrateVersion38Dashboards().migrateXml(xml);
		}
	},
	/**
	 * Migrate the {@link DashboardTemplateDescriptor} from version 6 to version 7.
	 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_7 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Unlike the earlier steps, this one rewrites JSON embedded in the descriptor XML
			// rather than the XML structure.
			return DashboardMigratorBase.migrateJsonInDescriptorXml(xml,
					MigrateVersion40Dashboards::updateTimeParameterValueFormat);
		}
	};

	/** The current version. */
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION;

	static {
		// The current version is the last constant in declaration order. New versions must be
		// appended at the end and existing constants never reordered, or CURRENT_VERSION points
		// elsewhere. This static block runs after all constants exist, so values() is complete
		// here.
		CURRENT_VERSION = values()[values().length - 1];
	}
}
