package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion17Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion29Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion30Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion32Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion34Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion37Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion40Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion46Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion5Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion6Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Enum of dashboard versions. */
public enum EDashboardDescriptorVersion implements IXmlFileVersion<DashboardDescriptor> {

	/** Dummy version which is never used. */
	VERSION_1_0_0 {
		// The first version has nothing before it to migrate from, so calling this is always an
		// error.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/** No migration is needed for this version. */
	DASHBOARD_DESCRIPTOR_VERSION_2 {
		@Override
		public String migrate(String xml) {
			return xml;
		}
	},

	/** Renames the findings-summary widget to findings-summary-table. */
	DASHBOARD_DESCRIPTOR_VERSION_3 {
		@Override
		public String migrate(String xml) {
			return renameWidget(xml, "findings-summary", "findings-summary-table");
		}
	},

	/** Replaces the old trend format. */
	DASHBOARD_DESCRIPTOR_VERSION_4 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion5Dashboards.replaceOldTrendFormat(xml);
		}
	},

	/** Replaces the old trend format. */
	DASHBOARD_DESCRIPTOR_VERSION_5 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion6Dashboards.replaceOldTrendFormat(xml);
		}
	},

	/** Updates the findings summary widgets. */
	DASHBOARD_DESCRIPTOR_VERSION_6 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion8Dashboards.updateFindingsSummaryWidgets(xml);
		}
	},

	/** Inserts the assessment thresholds into assessment pie charts. */
	DASHBOARD_DESCRIPTOR_VERSION_7 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion11AssessmentPieCharts.insertAssessmentThresholds(xml);
		}
	},

	/** Applies the version 14 dashboard migration. */
	DASHBOARD_DESCRIPTOR_VERSION_8 {
		@Override
		public String migrate(String xml) {
			return new MigrateVersion14Dashboards().migrate(xml);
		}

	},

	/** Renames the environment parameter. */
	DASHBOARD_DESCRIPTOR_VERSION_9 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion17Dashboards.renameEnvironmentParameter(xml);
		}
	},
	/** Migrates the name of the number of findings metric. */
	DASHBOARD_DESCRIPTOR_VERSION_10 {
		@Override
		public String migrate(String xml) {
			return new MigrateVersion27NumberOfFindingsMetricName().migrate(xml);
		}
	},
	/** Replaces widget parameter names. */
	DASHBOARD_DESCRIPTOR_VERSION_11 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion29Dashboards.replaceParameterNames(xml);
		}
	},
	/** Updates the metrics filter configuration. */
	DASHBOARD_DESCRIPTOR_VERSION_12 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return MigrateVersion30Dashboards.updateMetricsFilterConfigurationFromXML(xml);
		}
	},
	/** Changes the 'Show Details' option of widgets. */
	DASHBOARD_DESCRIPTOR_VERSION_13 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion32Dashboards.changeShowDetailsOption(xml);
		}
	},
	/** Updates the label parameters of widgets. */
	DASHBOARD_DESCRIPTOR_VERSION_14 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion34Dashboards.updateLabelWidgetParameters(xml);
		}
	},
	/** Updates the label parameters of widgets. */
	DASHBOARD_DESCRIPTOR_VERSION_15 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion37Dashboards.updateLabelWidgetParameters(xml);
		}
	},
	/** Migrates dashboard content given either as JSON or as XML. */
	DASHBOARD_DESCRIPTOR_VERSION_16 {
		@Override
		public String migrate(String content) throws MigrationException {
			// Leading whitespace is trimmed so that the first character alone decides the format.
			// Content starting with "{" goes to the JSON migration, and content starting with "<"
			// goes to the XML migration.
			String trimmedContent = content.trim();
			MigrateVersion38Dashboards migrator = new MigrateVersion38Dashboards();
			if (trimmedContent.startsWith("{")) {
				return migrator.migrateDescriptorJSON(trimmedContent);
			}

			if (trimmedContent.startsWith("<")) {
				return migrator.migrateXml(trimmedContent);
			}

			// Content starting with neither character fails the assertion. If fail returns, the
			// original untrimmed content is passed through unchanged.
			CCSMAssert.fail("Dashboard content is neither a valid JSON nor a valid XML string:\n" + trimmedContent);
			return content;
		}
	},
	/** Updates the value format of time parameters. */
	DASHBOARD_DESCRIPTOR_VERSION_17 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Only the JSON embedded in the descriptor XML is rewritten, using the given function.
			return DashboardMigratorBase
					.migrateJsonInDescriptorXml(xml, MigrateVersion40Dashboards::updateTimeParameterValueFormat);
		}
	},
	/** Replaces widget parameter names. */
	DASHBOARD_DESCRIPTOR_VERSION_18 {
		@Override
		public String migrate(String xml) {
			// The last declared constant becomes CURRENT_VERSION through values(). New versions
			// must be appended after this one, and reordering constants changes the current
			// version.
			return MigrateVersion46Dashboards.replaceParameterNames(xml);
		}
	};

	/** The current version. */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * Renames a widget by {@code oldName} to {@code newName} in the XML representation of an
	 * {@link DashboardDescriptor}.
	 */
	private static String renameWidget(String xml, String oldName, String newName) {
		// Pattern.quote matches oldName literally, and " *" accepts any number of spaces after the
		// colon, but none before it. The closing quote keeps "findings-summary-table" from
		// matching again. quoteReplacement stops "$" and "\" in newName from being read as group
		// references. Example: "widget-id":"findings-summary" becomes "widget-id":
		// "findings-summary-table", always written with one space.
		String oldWidgetId = "\"widget-id\": *\"" + Pattern.quote(oldName) + "\"";
		String newWidgetId = "\"widget-id\": \"" + Matcher.quoteReplacement(newName) + "\"";
		return xml.replaceAll(oldWidgetId, newWidgetId);
	}
}
