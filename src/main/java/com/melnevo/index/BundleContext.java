/*
 * Performs the index bundle's one-time start-up wiring from the constructor: it registers global
 * indices, server, user and project options, configuration contributors and license-gated
 * connector descriptors, file loaders, storage migrations, discovered services, Simulink lookup
 * files, a Simulink code link provider factory and, when licensed, the custom check class
 * directory. A static instance field, read and written only while holding the class lock, makes
 * the first constructed context the one that performs all of this; any later context only runs the
 * base constructor. getInstance hands out that first context, and LicenseManager answers decide
 * which connectors, ABAP option flags and audit checks take part.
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
import com.melnevo.index.migration.MigrateVersion49ProjectOptions;
import com.melnevo.index.migration.external_credentials_v47.MigrateVersionV47ExternalCredentialsIndex;
import com.melnevo.index.migration.permissions_v45.MigrateVersion45PermissionIndex;
import com.melnevo.index.migration.v48_external_analysis_result.MigrateV48ExternalAnalysisResult;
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

/** Bundle context that registers the index bundle's components. */
public class BundleContext extends BundleContextBase {

	/** Singleton instance of {@link BundleContext}. */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		// The base constructor runs for every BundleContext, including ones that skip the
		// registrations below, so only base-class setup is shared by all instances.
		super(bundleInfo);

		// only the first instance performs the registrations
		synchronized (BundleContext.class) {
			// Checking and assigning inside the class-level lock keeps two contexts built at the
			// same time from both registering, which would add every option, loader, migrator and
			// connector a second time.
			if (instance != null) {
				return;
			} else {
				// The instance is recorded before any registration runs, so if a later step
				// throws, the field stays set and a later constructor returns here without
				// retrying the registrations.
				instance = this;
			}

			// The steps below run strictly in this order within the lock; each reads the current
			// license state at that moment rather than caching it.
			registerGlobalIndices(bundleInfo);

			registerOptions();

			registerConfiguration();

			registerFileLoaders();

			registerMigrations();

			// Service discovery is driven by the same bundleInfo as the index scan, so services
			// packaged in this bundle are found here.
			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);

			// This is the only step that is not static, because getResourceAsFile is an inherited
			// instance method that resolves paths against this bundle.
			loadSimulinkLookupFiles();

			// Registers the provider for Simulink code trace links
			TokenElementService.registerCodeLinkProviderFactory(SimulinkCodeTraceLinkProvider::new);

			// Audit checks are registered last, after services and Simulink files are in place.
			registerAuditCustomChecksIfLicensed(bundleInfo);
		}
	}

	/**
	 * Registers all global indices found in the bundle with the
	 * {@link GlobalSchemaRegistry}.
	 */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		// IndexCrawler scans this bundle for global index definitions and the whole collection is
		// handed over in one call.
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Registers the server, user and project options. */
	private static void registerOptions() {
		registerServerOptions();
		registerUserOptions();
		registerProjectOptions();
	}

	/** Registers the server options with the {@link ServerOptionRegistry}. */
	private static void registerServerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();

		// Each descriptor pairs a string key and display name with an option class plus two
		// boolean flags; this one passes false for both.
		serverOptionRegistry.registerOptionDescriptor("schedule.backup", "Automatic backup",
				AutoBackupOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("late.upload.schedule",
				"Late External Upload Processing", LateExternalUploadScheduleOption.class, false, false);
		// The last flag is the negation of the ABAP license check: with ABAP licensed it is false,
		// without it true, so only the two ABAP entries change with the license.
		serverOptionRegistry.registerOptionDescriptor("sap.abap.global",
				"SAP ABAP System Connections - Global Settings", GlobalSapSystemConnectionOption.class,
				false, !LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		// This entry and git.privatekey are the only server options passing true as the fourth
		// flag.
		serverOptionRegistry.registerOptionDescriptor("sap.abap.system",
				"SAP ABAP System Connection", AbapSystemDescription.class, true,
				!LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		serverOptionRegistry.registerOptionDescriptor("precommit.limit.options", "Pre-Commit Limits",
				PreCommitLimitsOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("git.privatekey", "Git Private Key",
				GitPrivateKeyOption.class, true, false);
	}

	/** Registers the user options with the {@link UserOptionRegistry}. */
	private static void registerUserOptions() {
		UserOptionRegistry userOptionRegistry = UserOptionRegistry.getInstance();

		// Both user options pass true as the last flag, unlike every server and project option
		// above, which pass false there unless ABAP is unlicensed.
		userOptionRegistry.registerOptionDescriptor("findings.baselining", "Findings baselining",
				FindingsBaseliningOption.class, true, true);
		userOptionRegistry.registerOptionDescriptor("tasks.mail.notifications", "Task Notification Settings",
				TaskNotificationOption.class, false, true);
	}

	/** Registers the project options with the {@link ProjectOptionRegistry}. */
	private static void registerProjectOptions() {
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();

		// Both project options pass false for both flags.
		projectOptionRegistry.registerOptionDescriptor("sap.system", "SAP System Connection",
				SAPSystemOption.class, false, false);
		projectOptionRegistry.registerOptionDescriptor("threshold.configurations",
				"Threshold Configuration List", ProjectThresholdConfigurationsOption.class, false, false);

	}

	/**
	 * Registers the configuration contributors and connectors with the config registry
	 */
	private static void registerConfiguration() {
		// The two contributors are added with no license check, unlike the connector descriptors
		// registered next.
		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
		ConfigRegistry.getInstance().addContributor(new AnalysisToolsContributor());
		registerRepositoryConnectors();
		registerIssueTrackers();
		registerCodeReviewTools();
	}

	/** Register available issue tracker connectors based on license. */
	private static void registerIssueTrackers() {
		// Each tracker is checked on its own; an unlicensed one is silently left out, so the
		// registry holds only the licensed subset and no error is raised.
		registerIfLicensed(RedmineBugTrackerConnectorDescriptor.class, EIssueTracker.REDMINE);
		registerIfLicensed(JiraBugTrackerConnectorDescriptor.class, EIssueTracker.JIRA);
		registerIfLicensed(TfsWorkItemTrackerConnectorDescriptor.class, EIssueTracker.TFS);
		registerIfLicensed(GitHubBugTrackerConnectorDescriptor.class, EIssueTracker.GITHUB);
		registerIfLicensed(RtcBugTrackerConnectorDescriptor.class, EIssueTracker.RTC);
	}

	/** Register available code review connectors based on license. */
	private static void registerCodeReviewTools() {
		registerIfLicensed(CrucibleConnectorDescriptor.class, ECodeReviewTool.CRUCIBLE);
	}

	/** Register available repository connectors based on license. */
	private static void registerRepositoryConnectors() {
		// Repository connectors are registered before issue trackers and review tools because
		// registerConfiguration calls this method first.
		registerIfLicensed(GitRepositoryConnectorDescriptor.class, ERepositoryConnector.GIT);
		registerIfLicensed(ArtifactoryRepositoryConnectorDescriptor.class, ERepositoryConnector.ARTIFACTORY);
		registerIfLicensed(TfsRepositoryConnectorDescriptor.class, ERepositoryConnector.TFS);
		registerIfLicensed(GerritRepositoryConnectorDescriptor.class, ERepositoryConnector.GERRIT);
		registerIfLicensed(GitHubRepositoryConnectorDescriptor.class, ERepositoryConnector.GITHUB);
	}

	/**
	 * Adds the provided connector descriptor to the {@link ConfigRegistry} only if the
	 * provided issue tracker is licensed.
	 */
	private static void registerIfLicensed(Class<? extends BugTrackerConnectorDescriptorBase> connectorDescriptor,
			EIssueTracker issueTracker) {
		// Java picks among the three registerIfLicensed overloads at compile time from the enum
		// type passed, so the descriptor class must match the bound of that overload's parameter.
		if (LicenseManager.getInstance().isLicensed(issueTracker)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Adds the provided connector descriptor to the {@link ConfigRegistry} only if the
	 * provided repository connector is licensed.
	 */
	private static void registerIfLicensed(
			Class<? extends RepositoryConnectorDescriptorBase> connectorDescriptor,
			ERepositoryConnector repositoryConnector) {
		// Same gate as the tracker overload, but the license query takes an ERepositoryConnector
		// and the class bound is RepositoryConnectorDescriptorBase.
		if (LicenseManager.getInstance().isLicensed(repositoryConnector)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Adds the provided connector descriptor to the {@link ConfigRegistry} only if the
	 * provided code review tool is licensed.
	 */
	private static void registerIfLicensed(Class<CrucibleConnectorDescriptor> connectorDescriptor,
			ECodeReviewTool codeReviewTool) {
		// This overload accepts only the CrucibleConnectorDescriptor class itself, so adding
		// another review tool needs a wider parameter type here.
		if (LicenseManager.getInstance().isLicensed(codeReviewTool)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/** Registers file loaders */
	private static void registerFileLoaders() {
		// Each loader class is registered under one string key; four keys are mapped, with zip
		// going to MelnevoBackupFileLoader.
		FileLoaderRegistry.getInstance().registerFileLoader("tsanalysisprofile",
				AnalysisProfileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsthresholds",
				MetricThresholdConfigurationLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsproject",
				ProjectFileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("zip",
				MelnevoBackupFileLoader.class);
	}

	/**
	 * Registers the storage migrations in the
	 * {@link StorageMigrationRegistry#MELNEVO_INSTANCE}.
	 */
	private static void registerMigrations() {
		// Global migrators take a store name and project migrators take a per-project store name,
		// while the multi-store migrators below are registered without a name.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("analysis-profiles",
				new MigrateVersion12AnalysisProfiles());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(
				"metric-threshold-configurations",
				new MigrateVersion23IntroduceBaseClass());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(
				"finding-blacklist-staging", new MigrateVersion43BlacklistIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(
				"dot-net-method-mappings", new MigrateVersion44DotnetMappingIndex());

		// Multi-store migrators are passed as a single object with no store key, unlike the named
		// migrators around them.
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerGlobalMultiStoreMigrator(new MigrateVersion45PermissionIndex());

		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerProjectMigrator("project-options",
						new MigrateVersion49ProjectOptions());

		StorageMigrationRegistry.MELNEVO_INSTANCE.
				registerGlobalMultiStoreMigrator(new MigrateVersionV47ExternalCredentialsIndex());

		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerProjectMigrator("external-analysis-results", new MigrateV48ExternalAnalysisResult());
	}


	/**
	 * Preloads the lookup files the Simulink Model Builder depends on
	 */
	private void loadSimulinkLookupFiles() {

		// The default lookup map is loaded before the user map from the same resource folder, and
		// the variable is reused for the second file.
		File blockLookupFile = getResourceAsFile("simulink-blocks/default_blockLabelLookupMap.xml");
		SimulinkRegistry.getInstance().loadSimulinkFile(blockLookupFile);

		// Both loads go to the same SimulinkRegistry singleton, so the user map is applied after
		// the default one.
		blockLookupFile = getResourceAsFile("simulink-blocks/user_blockLabelLookupMap.xml");
		SimulinkRegistry.getInstance().loadSimulinkFile(blockLookupFile);
	}

	/** Returns the instance. */
	public synchronized static BundleContext getInstance() {
		// The static synchronized method holds the same BundleContext.class monitor as the
		// constructor block, so a caller waits until the first context has finished every
		// registration before receiving it.
		assertInstanceIsNotNull(instance);
		return instance;
	}

	/**
	 * If Melnevo Audit is licensed, register custom checks folder.
	 */
	private static void registerAuditCustomChecksIfLicensed(BundleInfo bundleInfo) {
		// When Audit is licensed, the bundle's classes directory is registered as a check class
		// directory with CheckRegistry; otherwise nothing is added.
		if (LicenseManager.getInstance().isAuditLicensed()) {
			CheckRegistry.getInstance().registerCheckClassDirectory(bundleInfo.getClassesDirectory());
		}
	}
}
