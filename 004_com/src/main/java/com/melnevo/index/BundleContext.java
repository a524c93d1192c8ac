/*
 * Startup wiring for this bundle. The first BundleContext built claims the static instance and
 * then fills the engine's process-wide registries: global indices, server, user and project
 * options, config contributors and connector descriptors, file loaders, storage migrators,
 * services, Simulink block lookup maps, a code link provider factory and, with an audit license,
 * custom check classes. Any later construction only runs the base constructor and registers
 * nothing. Connector descriptors, the ABAP option flag and audit checks all depend on what
 * LicenseManager reports at construction time, so the license must be known before the bundle
 * starts.
 */
package com.melnevo.index;

import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.MetricThresholdConfigurationLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;
import com.melnevo.index.fileloaders.MelnevoBackupFileLoader;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.github.GitHubBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.redmine.RedmineBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.rtc.RtcBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.tfs.TfsWorkItemTrackerConnectorDescriptor;
import com.melnevo.index.migration.MigrateVersion12AnalysisProfiles;
import com.melnevo.index.migration.MigrateVersion23IntroduceBaseClass;
import com.melnevo.index.migration.MigrateVersion43BlacklistIndex;
import com.melnevo.index.migration.MigrateVersion44DotnetMappingIndex;
import com.melnevo.index.migration.permissions_v45.MigrateVersion45PermissionIndex;
import com.melnevo.index.option.FindingsBaseliningOption;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.repository.artifactory.ArtifactoryRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.tfs.TfsRepositoryConnectorDescriptor;
import com.melnevo.index.reviews.crucible.CrucibleConnectorDescriptor;
import com.melnevo.index.sap.SAPSystemOption;
import com.melnevo.index.simulink.tracing.SimulinkCodeTraceLinkProvider;
import com.melnevo.index.task.TaskNotificationOption;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;

import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.simulink.builder.SimulinkRegistry;

/** Bundle context for the MelneVo.Index bundle. */
public class BundleContext extends BundleContextBase {

	/** Only the first created BundleContext is used as the instance. */
	private static BundleContext instance;

	/** Constructor */
	public BundleContext(BundleInfo bundleInfo) {
		// The base constructor runs for every instance, including ones that are dropped below, so
		// getResourceAsFile and the bundle info are ready before any registration step needs them.
		super(bundleInfo);

		// Locking on the class makes the check and the assignment atomic, so two threads building
		// contexts at once cannot both become the instance and both register everything twice.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// A later instance stops here with its base state set up but no registrations, so
				// getInstance keeps returning the first object.
				return;
			}

			// The field is set before the registration steps below run, so a call to getInstance
			// made during those steps already returns this object.
			instance = this;
		}

		// The steps after the lock run unsynchronized, once and only on the thread that set the
		// instance.
		registerGlobalIndices(bundleInfo);
		registerOptions();
		registerConfiguration();
		registerFileLoaders();
		registerMigrations();

		// Services are discovered from this bundle's own info, after options, configuration,
		// loaders and migrators are in their registries.
		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
		// This is the one instance step in the sequence, because it reads bundle resources through
		// the base class.
		loadSimulinkLookupFiles();

		// The factory is a constructor reference, so each call on it yields a new
		// SimulinkCodeTraceLinkProvider.
		TokenElementService.registerCodeLinkProviderFactory(SimulinkCodeTraceLinkProvider::new);

		// Runs last; without an audit license the bundle's classes directory is never given to the
		// CheckRegistry.
		registerAuditCustomChecksIfLicensed(bundleInfo);
	}

	/** Register this bundle's global indices to the {@link GlobalSchemaRegistry} */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		// The crawler collects the global indices of this bundle only, and the whole set is handed
		// to the schema registry in one call.
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Registers the server, user and project options. */
	private static void registerOptions() {
		registerServerOptions();
		registerUserOptions();
		registerProjectOptions();
	}

	/** Add option descriptors to the {@link ServerOptionRegistry}. */
	private static void registerServerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();

		serverOptionRegistry.registerOptionDescriptor("schedule.backup", "Automatic backup",
				AutoBackupOption.class, false, false);

		serverOptionRegistry.registerOptionDescriptor("late.upload.schedule", "Late External Upload Processing",
				LateExternalUploadScheduleOption.class, false, false);

		// The last flag is computed from the ABAP license: it is true when ABAP is not licensed
		// and false when it is. The next descriptor uses the same rule.
		serverOptionRegistry.registerOptionDescriptor("sap.abap.global",
				"SAP ABAP System Connections - Global Settings", GlobalSapSystemConnectionOption.class, false,
				!LicenseManager.getInstance().isLicensed(ELanguage.ABAP));

		// Unlike the global ABAP settings, this descriptor and the Git private key pass true as
		// the fourth argument.
		serverOptionRegistry.registerOptionDescriptor("sap.abap.system", "SAP ABAP System Connection",
				AbapSystemDescription.class, true, !LicenseManager.getInstance().isLicensed(ELanguage.ABAP));

		serverOptionRegistry.registerOptionDescriptor("precommit.limit.options", "Pre-Commit Limits",
				PreCommitLimitsOption.class, false, false);

		serverOptionRegistry.registerOptionDescriptor("git.privatekey",
				"Git Private Key", GitPrivateKeyOption.class, true, false);
	}

	/** Add option descriptors to the {@link UserOptionRegistry}. */
	private static void registerUserOptions() {
		UserOptionRegistry userOptionRegistry = UserOptionRegistry.getInstance();

		// Both user options pass true as the last argument, while every server and project option
		// shown passes false there unless the ABAP license check makes it true.
		userOptionRegistry.registerOptionDescriptor("findings.baselining", "Findings baselining",
				FindingsBaseliningOption.class, true, true);
		userOptionRegistry.registerOptionDescriptor("tasks.mail.notifications", "Task Notification Settings",
				TaskNotificationOption.class, false, true);
	}

	/** Add option descriptors to the {@link ProjectOptionRegistry}. */
	private static void registerProjectOptions() {
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();

		projectOptionRegistry.registerOptionDescriptor("sap.system", "SAP System Connection",
				SAPSystemOption.class, false, false);

		projectOptionRegistry.registerOptionDescriptor("threshold.configurations", "Threshold Configuration List",
				ProjectThresholdConfigurationsOption.class, false, false);
	}

	/**
	 * Registers all available config contributors and connectors for source control repositories,
	 * issue trackers and code review tools.
	 */
	private static void registerConfiguration() {
		// Contributors are added in this order, analysis first and analysis tools second, before
		// any connector descriptor is registered.
		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
		ConfigRegistry.getInstance().addContributor(new AnalysisToolsContributor());

		registerRepositoryConnectors();
		registerIssueTrackers();
		registerCodeReviewTools();
	}

	/**
	 * Registers the connectors for issues trackers (bug trackers, work item trackers, etc.) in
	 * Melnevo if they are licensed.
	 */
	private static void registerIssueTrackers() {
		// Java picks the registerIfLicensed overload from the enum type of the second argument; an
		// EIssueTracker value selects the bug tracker overload.
		registerIfLicensed(RedmineBugTrackerConnectorDescriptor.class, EIssueTracker.REDMINE);
		registerIfLicensed(JiraBugTrackerConnectorDescriptor.class, EIssueTracker.JIRA);
		registerIfLicensed(TfsWorkItemTrackerConnectorDescriptor.class, EIssueTracker.TFS);
		registerIfLicensed(GitHubBugTrackerConnectorDescriptor.class, EIssueTracker.GITHUB);
		registerIfLicensed(RtcBugTrackerConnectorDescriptor.class, EIssueTracker.RTC);
	}

	/**
	 * Registers the available connectors for code review tools in Melnevo if they are licensed.
	 */
	private static void registerCodeReviewTools() {
		// An ECodeReviewTool argument selects the overload that only accepts the Crucible
		// descriptor class.
		registerIfLicensed(CrucibleConnectorDescriptor.class, ECodeReviewTool.CRUCIBLE);
	}

	/** Registers the available connectors for source code repositories in Melnevo if they are licensed. */
	private static void registerRepositoryConnectors() {
		// ERepositoryConnector values select the repository overload; each connector is checked
		// against its own license entry, so an unlicensed one is simply absent from the
		// ConfigRegistry.
		registerIfLicensed(GitRepositoryConnectorDescriptor.class, ERepositoryConnector.GIT);
		registerIfLicensed(ArtifactoryRepositoryConnectorDescriptor.class, ERepositoryConnector.ARTIFACTORY);
		registerIfLicensed(TfsRepositoryConnectorDescriptor.class, ERepositoryConnector.TFS);
		registerIfLicensed(GerritRepositoryConnectorDescriptor.class, ERepositoryConnector.GERRIT);
		registerIfLicensed(GitHubRepositoryConnectorDescriptor.class, ERepositoryConnector.GITHUB);
	}

	/** Registers the given {@link BugTrackerConnectorDescriptorBase} to the {@link ConfigRegistry} if it is licensed. */
	private static void registerIfLicensed(Class<? extends BugTrackerConnectorDescriptorBase> connectorDescriptor,
										   EIssueTracker issueTracker) {
		// A fresh license check is made for each connector, so the result reflects the license at
		// the moment the bundle starts. No exception or log is produced for an unlicensed tracker.
		if (LicenseManager.getInstance().isLicensed(issueTracker)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Registers the given {@link RepositoryConnectorDescriptorBase} to the {@link ConfigRegistry} if it is
	 * licensed.
	 */
	private static void registerIfLicensed(Class<? extends RepositoryConnectorDescriptorBase> connectorDescriptor,
										   ERepositoryConnector repositoryConnector) {
		// Same pattern as the issue tracker overload, keyed by the repository connector enum
		// instead.
		if (LicenseManager.getInstance().isLicensed(repositoryConnector)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Registers the given {@link CrucibleConnectorDescriptor} to the {@link ConfigRegistry} if it is
	 * licensed.
	 */
	private static void registerIfLicensed(Class<CrucibleConnectorDescriptor> connectorDescriptor,
										   ECodeReviewTool codeReviewTool) {
		// Only the Crucible descriptor class fits this parameter type, so another review tool
		// needs a new overload or a wider parameter.
		if (LicenseManager.getInstance().isLicensed(codeReviewTool)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/** Register the file loaders to the {@link FileLoaderRegistry}. */
	private static void registerFileLoaders() {
		// Each loader class is registered under the string key shown; the four keys are distinct.
		FileLoaderRegistry.getInstance().registerFileLoader("tsanalysisprofile", AnalysisProfileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsthresholds",
				MetricThresholdConfigurationLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsproject", ProjectFileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("zip", MelnevoBackupFileLoader.class);
	}

	/** Registers storage migrators to the {@link StorageMigrationRegistry}. */
	private static void registerMigrations() {
		// Global migrators are registered by store name; the first two keys name global stores.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("analysis-profiles",
				new MigrateVersion12AnalysisProfiles());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("metric-threshold-configurations",
				new MigrateVersion23IntroduceBaseClass());
		// These two are project migrators, keyed by the project store they migrate.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("finding-blacklist-staging",
				new MigrateVersion43BlacklistIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("dot-net-method-mappings",
				new MigrateVersion44DotnetMappingIndex());
		// The permission migrator is registered without a store name because it is a multi-store
		// migrator.
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerGlobalMultiStoreMigrator(new MigrateVersion45PermissionIndex());
	}

	/** Loads the default and user simulink look-up maps. For more info, see class {@link SimulinkRegistry} */
	private void loadSimulinkLookupFiles() {
		// The default map is loaded first and the user map second, both into the same shared
		// SimulinkRegistry, reusing one local variable for the two resource files.
		File blockLookupFile = getResourceAsFile("simulink-blocks/default_blockLabelLookupMap.xml");
		SimulinkRegistry.getInstance().loadSimulinkFile(blockLookupFile);

		blockLookupFile = getResourceAsFile("simulink-blocks/user_blockLabelLookupMap.xml");
		SimulinkRegistry.getInstance().loadSimulinkFile(blockLookupFile);
	}

	/**
	 * Returns the singleton instance of this bundle context, or null if no bundle context has been
	 * created yet.
	 */
	public static BundleContext getInstance() {
		// Returns null until the first constructor has passed the locked block; after that it
		// always returns that first object, even if more contexts are built.
		return instance;
	}

	/** Registers a directory with classes for audit custom checks if a license for audit is present. */
	private static void registerAuditCustomChecksIfLicensed(BundleInfo bundleInfo) {
		// Audit licensing is a separate check from the per-language and per-connector license
		// checks used above.
		if (LicenseManager.getInstance().isAuditLicensed()) {
			CheckRegistry.getInstance().registerCheckClassDirectory(bundleInfo.getClassesDirectory());
		}
	}
}
