/*
 * Registers the standard storage-system migrations with the shared registry instance
 * MELNEVO_INSTANCE, with one private method per storage version. The public entry point calls
 * these methods in ascending version order, from 2 through 46, while the declarations below are
 * listed newest first. Each method gives the registry one of four things: a migrator object keyed
 * by store name, a store renaming with an explicit version, a store deletion with an explicit
 * version, or, for version 39, a general migrator with no store name. Dashboard migrations go
 * through a helper that applies a single instance to both dashboard stores. The class keeps no
 * state of its own, so all effects land in the registry.
 */
package com.melnevo.core.migration.store;

import static org.solmerio.engine.index.migration.StorageMigrationRegistry.MELNEVO_INSTANCE;

import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.HistorizedToBranchedMigrator;
import com.melnevo.core.migration.migrators.MigrateVersion10ScannerRefactorings;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion13NotificationRules;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion16BUserGroups;
import com.melnevo.core.migration.migrators.MigrateVersion17Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion18NotificationRules;
import com.melnevo.core.migration.migrators.MigrateVersion19BlacklistIndex;
import com.melnevo.core.migration.migrators.MigrateVersion20RemoveTfsBuildSupportOption;
import com.melnevo.core.migration.migrators.MigrateVersion21ThresholdConfigurationIndex;
import com.melnevo.core.migration.migrators.MigrateVersion22SmtpServerOptions;
import com.melnevo.core.migration.migrators.MigrateVersion25RemoveProjectDurationOption;
import com.melnevo.core.migration.migrators.MigrateVersion26ProjectThresholdConfigurationsOption;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion29Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion2ServerOptions;
import com.melnevo.core.migration.migrators.MigrateVersion2UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion30Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion31Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion32Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion33TaskBranchInfo;
import com.melnevo.core.migration.migrators.MigrateVersion34Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion37Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion39Compression;
import com.melnevo.core.migration.migrators.MigrateVersion3Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion3UserGroups;
import com.melnevo.core.migration.migrators.MigrateVersion3UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion3Users;
import com.melnevo.core.migration.migrators.MigrateVersion40Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion41ParentedCommitDescriptor;
import com.melnevo.core.migration.migrators.MigrateVersion42DotNetVersionIndex;
import com.melnevo.core.migration.migrators.MigrateVersion46Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion4UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion5Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion6Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion7Tasks;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion9Tasks;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Static methods for registration of the standard migrations for storage
 * system stores.
 */
public class StoreMigrations {

	/**
	 * Registers all storage migrations.
	 */
	public static void registerMigrators() {
		// The private methods are reached only through this sequence, so a new version needs both
		// a method and a call here. Versions 12, 23, 44 and 45 have no method, and version 16 is
		// covered only by the 16B method.
		registerVersion2Migrators();
		registerVersion3Migrators();
		registerVersion4Migrators();
		registerVersion5Migrators();
		registerVersion6Migrators();
		registerVersion7Migrators();
		registerVersion8Migrators();
		registerVersion9Migrators();
		registerVersion10Migrators();
		registerVersion11Migrators();
		registerVersion13Migrators();
		registerVersion14Migrators();
		registerVersion15Migrators();
		registerVersion16BMigrators();
		registerVersion17Migrators();
		registerVersion18Migrators();
		registerVersion19Migrators();
		registerVersion20Migrators();
		registerVersion21Migrators();
		registerVersion22Migrators();
		registerVersion24Migrators();
		registerVersion25Migrators();
		registerVersion26Migrators();
		registerVersion27Migrators();
		registerVersion28Migrators();
		registerVersion29Migrators();
		registerVersion30Migrators();
		registerVersion31Migrators();
		registerVersion32Migrators();
		registerVersion33Migrators();
		registerVersion34Migrators();
		registerVersion35Migrators();
		registerVersion36Migrators();
		registerVersion37Migrators();
		registerVersion38Migrators();
		registerVersion39Migrators();
		registerVersion40Migrators();
		registerVersion41Migrators();
		registerVersion42Migrators();
		registerVersion43Migrators();
		registerVersion46Migrators();
	}

	private static void registerVersion46Migrators() {
		// Goes through the helper, so both "dashboards" and "dashboard-templates" get this
		// migrator.
		registerDashboardMigrator(new MigrateVersion46Dashboards());
	}

	
	
	private static void registerVersion43Migrators() {
		// The arguments are the old name, the version and the new name. The store renamed here is
		// the same "finding-blacklist" store that gets an index migrator at version 19.
		MELNEVO_INSTANCE.registerStoreRenaming("finding-blacklist",
				EStorageSystemVersion.STORAGE_SYSTEM_V43,
				"finding-blacklist-staging");
	}

	private static void registerVersion42Migrators() {
		// The store name is the key the registry uses to find this project migrator.
		MELNEVO_INSTANCE.registerProjectMigrator("dot-net-program-versions",
				new MigrateVersion42DotNetVersionIndex());
	}

	private static void registerVersion41Migrators() {
		// Each of the two stores gets its own migrator instance, unlike registerDashboardMigrator,
		// which shares one instance across its two stores. "external-analysis-results" was also
		// migrated at version 28.
		MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion41ParentedCommitDescriptor());
		MELNEVO_INSTANCE.registerProjectMigrator("external-review-index",
				new MigrateVersion41ParentedCommitDescriptor());
	}

	private static void registerVersion40Migrators() {
		registerDashboardMigrator(new MigrateVersion40Dashboards());
	}

	private static void registerVersion39Migrators() {
		// No store name is passed. SerializedValueMigratorBase picks ByteArrayUtils compression
		// for versions before V39 and LZ4Utils from V39 on, so serialized-value migrators
		// registered before this version read and write the older format.
		MELNEVO_INSTANCE.registerGeneralMigrator(new MigrateVersion39Compression());
	}

	private static void registerVersion38Migrators() {
		registerDashboardMigrator(new MigrateVersion38Dashboards());
	}

	private static void registerVersion37Migrators() {
		registerDashboardMigrator(new MigrateVersion37Dashboards());
	}

	private static void registerVersion36Migrators() {
		// MigrateToCompressedIndex gets its version through its constructor. That lets the one
		// class serve versions 24, 35 and 36 on three different stores. This store gets another
		// migrator at version 41.
		MELNEVO_INSTANCE.registerProjectMigrator("external-review-index", new MigrateToCompressedIndex(
				EStorageSystemVersion.STORAGE_SYSTEM_V36));
	}

	private static void registerVersion35Migrators() {
		// The version passed must match the method's version (V35 here), because the constructor
		// argument is the only place this registration carries it.
		MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-commit-tree",
				new MigrateToCompressedIndex(EStorageSystemVersion.STORAGE_SYSTEM_V35));
	}

	private static void registerVersion34Migrators() {
		registerDashboardMigrator(new MigrateVersion34Dashboards());
	}

	private static void registerVersion33Migrators() {
		MELNEVO_INSTANCE.registerProjectMigrator("tasks", new MigrateVersion33TaskBranchInfo());
	}

	private static void registerVersion32Migrators() {
		registerDashboardMigrator(new MigrateVersion32Dashboards());
	}

	private static void registerVersion31Migrators() {
		registerDashboardMigrator(new MigrateVersion31Dashboards());
	}

	private static void registerVersion30Migrators() {
		registerDashboardMigrator(new MigrateVersion30Dashboards());
	}

	private static void registerVersion29Migrators() {
		registerDashboardMigrator(new MigrateVersion29Dashboards());
	}

	private static void registerVersion28Migrators() {
		// A fresh HistorizedToBranchedMigrator is created for each of the two stores, so they
		// share no migrator state.
		MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results", new HistorizedToBranchedMigrator());
		MELNEVO_INSTANCE.registerProjectMigrator("external-architecture-uploads",
				new HistorizedToBranchedMigrator());
	}

	private static void registerVersion27Migrators() {
		registerDashboardMigrator(new MigrateVersion27NumberOfFindingsMetricName());
	}

	private static void registerVersion26Migrators() {
		// "project-options" is migrated at versions 20, 25 and 26, each with its own migrator
		// class.
		MELNEVO_INSTANCE.registerProjectMigrator("project-options",
				new MigrateVersion26ProjectThresholdConfigurationsOption());
	}

	private static void registerVersion25Migrators() {
		MELNEVO_INSTANCE.registerProjectMigrator("project-options", new MigrateVersion25RemoveProjectDurationOption());
	}

	private static void registerVersion24Migrators() {
		// This is the first compressed-index migration, so it fixes the version inside the
		// constructor as V24.
		MELNEVO_INSTANCE.registerProjectMigrator("external-architecture-uploads",
				new MigrateToCompressedIndex(EStorageSystemVersion.STORAGE_SYSTEM_V24));
	}

	private static void registerVersion22Migrators() {
		// "server-options" already received a migrator at version 2.
		MELNEVO_INSTANCE.registerGlobalMigrator("server-options", new MigrateVersion22SmtpServerOptions());
	}

	private static void registerVersion21Migrators() {
		MELNEVO_INSTANCE.registerGlobalMigrator("metric-threshold-configurations",
				new MigrateVersion21ThresholdConfigurationIndex());
	}

	private static void registerVersion20Migrators() {
		MELNEVO_INSTANCE.registerProjectMigrator("project-options", new MigrateVersion20RemoveTfsBuildSupportOption());
	}

	private static void registerVersion19Migrators() {
		// This store is still under its old name here; it is renamed to
		// "finding-blacklist-staging" at version 43.
		MELNEVO_INSTANCE.registerProjectMigrator("finding-blacklist", new MigrateVersion19BlacklistIndex());
	}

	private static void registerVersion18Migrators() {
		// Keyed by the name introduced by the version-13 renaming, not by "notification-rules".
		MELNEVO_INSTANCE.registerGlobalMigrator("findings-notification-rules", new MigrateVersion18NotificationRules());
	}

	private static void registerVersion17Migrators() {
		registerDashboardMigrator(new MigrateVersion17Dashboards());
	}

	private static void registerVersion16BMigrators() {
		// "user-groups" also gets a migrator at version 3.
		MELNEVO_INSTANCE.registerGlobalMigrator("user-groups", new MigrateVersion16BUserGroups());
	}

	private static void registerVersion15Migrators() {
		// For deletions the version comes before the store name, the opposite of the renaming
		// argument order.
		MELNEVO_INSTANCE.registerStoreDeletion(EStorageSystemVersion.STORAGE_SYSTEM_V15, "external-findings-descriptor-index");

	}

	private static void registerVersion14Migrators() {
		registerDashboardMigrator(new MigrateVersion14Dashboards());
	}

	private static void registerVersion13Migrators() {
		// The renaming and the migrator on the next line share version 13. The migrator is
		// registered under the new name "findings-notification-rules", the same key version 18
		// uses.
		MELNEVO_INSTANCE.registerStoreRenaming("notification-rules", EStorageSystemVersion.STORAGE_SYSTEM_V13, "findings-notification-rules");
		MELNEVO_INSTANCE.registerGlobalMigrator("findings-notification-rules", new MigrateVersion13NotificationRules());
	}

	private static void registerVersion11Migrators() {
		registerDashboardMigrator(new MigrateVersion11AssessmentPieCharts());
	}

	private static void registerVersion10Migrators() {
		MELNEVO_INSTANCE.registerGlobalMigrator("analysis-profiles", new MigrateVersion10ScannerRefactorings());
	}

	private static void registerVersion9Migrators() {
		// "tasks" is migrated at versions 7, 9 and 33.
		MELNEVO_INSTANCE.registerProjectMigrator("tasks", new MigrateVersion9Tasks());
	}

	private static void registerVersion8Migrators() {
		registerDashboardMigrator(new MigrateVersion8Dashboards());
	}

	private static void registerVersion7Migrators() {
		MELNEVO_INSTANCE.registerProjectMigrator("tasks", new MigrateVersion7Tasks());
	}

	private static void registerVersion6Migrators() {
		registerDashboardMigrator(new MigrateVersion6Dashboards());
	}

	private static void registerVersion5Migrators() {
		registerDashboardMigrator(new MigrateVersion5Dashboards());
	}

	private static void registerVersion4Migrators() {
		// "user-options" is migrated at versions 2, 3 and 4.
		MELNEVO_INSTANCE.registerGlobalMigrator("user-options", new MigrateVersion4UserOptions());
	}

	private static void registerVersion3Migrators() {
		MELNEVO_INSTANCE.registerGlobalMigrator("users", new MigrateVersion3Users());
		MELNEVO_INSTANCE.registerGlobalMigrator("user-options", new MigrateVersion3UserOptions());
		MELNEVO_INSTANCE.registerGlobalMigrator("user-groups", new MigrateVersion3UserGroups());
		// Registered directly rather than through registerDashboardMigrator, so at version 3 only
		// "dashboards" gets a migrator, not "dashboard-templates".
		MELNEVO_INSTANCE.registerGlobalMigrator("dashboards", new MigrateVersion3Dashboards());
	}

	private static void registerVersion2Migrators() {
		// This is the earliest registered version; nothing is registered for version 1.
		MELNEVO_INSTANCE.registerGlobalMigrator("user-options", new MigrateVersion2UserOptions());
		MELNEVO_INSTANCE.registerGlobalMigrator("server-options", new MigrateVersion2ServerOptions());
	}

	/**
	 * The same object is registered under both store names, so any state the migrator keeps
	 * between calls is shared by the migration of both stores.
	 */
	private static void registerDashboardMigrator(DashboardMigratorBase dashboardMigrator) {
		MELNEVO_INSTANCE.registerGlobalMigrator("dashboards", dashboardMigrator);
		MELNEVO_INSTANCE.registerGlobalMigrator("dashboard-templates", dashboardMigrator);
	}

}
