/*
 * Initializes the service bundle when its context is created: it registers the bundle's JavaScript
 * module, its global indexes, its HTTP services, its hourly maintenance triggers and three
 * authenticators. All registration goes into process-wide singletons, and a static guard makes
 * sure it runs only once. Services come from two sources. Annotated classes found on the bundle's
 * class path go in first, then fixed path prefixes are added by hand. The ServiceRegistry rejects
 * any prefix that starts another, so every prefix chosen here must stay clear of every other one
 * in the same global or project list.
 */
package org.solmerio.engine.service;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.service.admin.CleanSlateService;
import org.solmerio.engine.service.admin.ForceRollbackService;
import org.solmerio.engine.service.admin.ProjectService;
import org.solmerio.engine.service.admin.ServiceLogDownloadService;
import org.solmerio.engine.service.admin.ServiceUserMatrixLogDownloadService;
import org.solmerio.engine.service.admin.WorkerLogDownloadService;
import org.solmerio.engine.service.authentication.AcceptAllAuthenticator;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AccessKeyService;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.AuthenticationService;
import org.solmerio.engine.service.authentication.DenyAllAuthenticator;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.LoginService;
import org.solmerio.engine.service.authentication.LogoutService;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.core.ServiceApiInfoService;
import org.solmerio.engine.service.handler.ServiceLoadIndex;
import org.solmerio.engine.service.handler.ServiceLoadService;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ExecutionStatusService;
import org.solmerio.engine.service.index.PathLookupService;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.SchedulerControlService;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.javascript.ServiceJSModule;
import org.solmerio.engine.service.logs.OldLogsCleanupTrigger;
import org.solmerio.engine.service.option.ServerOptionService;
import org.solmerio.engine.service.persistence.StoreExportService;
import org.solmerio.engine.service.persistence.StoreImportService;
import org.solmerio.engine.service.persistence.StoreStatisticsService;
import org.solmerio.engine.service.resource.ElementClonesService;
import org.solmerio.engine.service.resource.ElementLanguageService;
import org.solmerio.engine.service.resource.ExtendedResourceTypeService;
import org.solmerio.engine.service.resource.FindingTypeDescriptorService;
import org.solmerio.engine.service.resource.MetricHistoryCSVService;
import org.solmerio.engine.service.resource.MetricSchemaService;
import org.solmerio.engine.service.resource.ResourceTypeService;
import org.solmerio.engine.service.resource.TokenElementDebugService;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.timestamped.ServiceDetailedLogService;
import org.solmerio.engine.service.timestamped.ServiceShortLogService;
import org.solmerio.engine.service.timestamped.WorkerDetailedLogService;
import org.solmerio.engine.service.timestamped.WorkerShortLogService;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupService;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.engine.service.user.UserLastActivityService;

/**
 * Context for the service bundle. Performs necessary initializations that need
 * to take place when the bundle is activated.
 */
public class BundleContext extends BundleContextBase {

	/** Cron expression for maintenance tasks that are executed every hour */
	private static final String HOURLY_CRON_EXPRESSION = "0 * * * *";

	/** Global instance */
	private static BundleContext instance;

	/** Public, but only meant to be loaded via reflection. */
	public BundleContext(BundleInfo bundleInfo) {
		// The base constructor runs for every instance, even a second one that does no
		// registration.
		super(bundleInfo);

		// Prevent multiple initialization.
		if (instance != null) {
			// A later instance returns here and leaves the first one as the global instance.
			// Registering again into the singleton registries would add each prefix a second time,
			// and a prefix always starts itself, so the registry's collision check would fail.
			return;
		}
		// The instance is set before any registration, so getInstance already returns this object
		// while the registry calls below are still running.
		instance = this;

		JavaScriptManager.getInstance().registerModule(
				ServiceJSModule.class);

		// This scans the bundle's classes directory and registers every class that implements
		// ISolmeRioService and carries ASolmeRioService, under its annotation id. This happens
		// before the manual prefixes below, so any manual prefix that overlaps an annotated id
		// hits the collision assertion.
		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
		
		registerGlobalIndexes();
		registerServices();
		registerMaintenanceTriggers();
		
		// Three authenticator classes are added to the authentication manager; this code does not
		// show how it picks among them.
		AuthenticationManager.getInstance().registerAuthenticator(
				HashedStoredPasswordAuthenticator.class);
		AuthenticationManager.getInstance().registerAuthenticator(
				AcceptAllAuthenticator.class);
		AuthenticationManager.getInstance().registerAuthenticator(
				DenyAllAuthenticator.class);
	}

	/** Register global indexes provided by this bundle. */
	private static void registerGlobalIndexes() {
		// Each index is registered under a string name with zero or more storage options. For
		// example, users gets both compression and backup.
		GlobalSchemaRegistry.getInstance().registerIndex("users", UserIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BACKUP);

		GlobalSchemaRegistry.getInstance().registerIndex("user-groups", UserGroupIndex.class,
				EStorageOption.BACKUP);

		GlobalSchemaRegistry.getInstance().registerIndex("service-log", ServiceLogIndex.class,
				EStorageOption.COMPRESSED);
		
		GlobalSchemaRegistry.getInstance().registerIndex("critical-event-log",
				CriticalEventLogIndex.class, EStorageOption.COMPRESSED);

		// Sessions are the only index registered with no storage options at all.
		GlobalSchemaRegistry.getInstance().registerIndex("sessions",
				SessionIndex.class);

		GlobalSchemaRegistry.getInstance().registerIndex("access-keys",
				AccessKeyIndex.class, EStorageOption.BACKUP);

		GlobalSchemaRegistry.getInstance().registerIndex("service-load",
				ServiceLoadIndex.class, EStorageOption.BACKUP);

		GlobalSchemaRegistry.getInstance().registerIndex("user-last-activity",
				UserLastActivityIndex.class, EStorageOption.BACKUP);

		GlobalSchemaRegistry.getInstance().registerIndex("project-user-activity",
				ProjectUserActivityIndex.class, EStorageOption.COMPRESSED, EStorageOption.BACKUP);

	}

	/** Registers server services with the {@link ServiceRegistry}. */
	private static void registerServices() {

		
		registerAdminServices();
		registerElementServices();
		registerMetricServices();
		registerLowLevelStoreServices();
		registerLogServices();
		registerInfoServices();

		// Global and project prefixes live in separate lists, so a prefix is checked for
		// collisions only against others of the same scope.
		ServiceRegistry.getInstance().registerGlobalService("service-api-info", ServiceApiInfoService.class);

		// others
		ServiceRegistry.getInstance().registerProjectService("path-lookup", PathLookupService.class);

	}

	private static void registerMetricServices() {
		// The trailing slash limits the match to sub-paths. findService matches by startsWith, so
		// "metric-history-csv/x" reaches this service but "metric-history-csvx" does not.
		ServiceRegistry.getInstance().registerProjectService(
				"metric-history-csv/", MetricHistoryCSVService.class);
	}

	private static void registerElementServices() {		
		// "content/" and "debug-content/" do not collide, because neither string starts with the
		// other.
		ServiceRegistry.getInstance().registerProjectService("content/",
				TokenElementService.class);

		ServiceRegistry.getInstance().registerProjectService(
				"debug-content/", TokenElementDebugService.class);

		ServiceRegistry.getInstance().registerProjectService("resource-type/",
				ResourceTypeService.class);
		
		ServiceRegistry.getInstance().registerProjectService(
				"ext-resource-type/", ExtendedResourceTypeService.class);

		ServiceRegistry.getInstance().registerProjectService(
				"element-language/", ElementLanguageService.class);

		// These two prefixes have no trailing slash, so any target that merely begins with the
		// text matches. For example, "metric-schema-old" would reach MetricSchemaService.
		ServiceRegistry.getInstance().registerProjectService("metric-schema",
				MetricSchemaService.class);

		ServiceRegistry.getInstance().registerProjectService(
				"finding-type-descriptor", FindingTypeDescriptorService.class);

		ServiceRegistry.getInstance().registerProjectService("clones/",
				ElementClonesService.class);
	}

	private static void registerAdminServices() {
		// Every call here goes into the global list; the login prefix ends in a slash while logout
		// does not.
		ServiceRegistry.getInstance().registerGlobalService("projects",
				ProjectService.class);
		ServiceRegistry.getInstance().registerGlobalService("options",
				ServerOptionService.class);
		ServiceRegistry.getInstance().registerGlobalService("authentication",
				AuthenticationService.class);
		ServiceRegistry.getInstance().registerGlobalService("login/",
				LoginService.class);
		ServiceRegistry.getInstance().registerGlobalService("logout",
				LogoutService.class);
		ServiceRegistry.getInstance().registerGlobalService("access-keys",
				AccessKeyService.class);
		ServiceRegistry.getInstance().registerGlobalService("user-groups/",
				UserGroupService.class);
		ServiceRegistry.getInstance().registerGlobalService("scheduler/",
				SchedulerControlService.class);
		ServiceRegistry.getInstance().registerGlobalService("execution-status/",
				ExecutionStatusService.class);
	}
	
	private static void registerInfoServices() {
		// Global prefixes here must not start, or be started by, "service-log", "service-load" or
		// the other global entries. "service-load" and "service-log" only share "service-lo", so
		// they can coexist.
		ServiceRegistry.getInstance().registerGlobalService(
				"user-activity-history", UserLastActivityService.class);

		ServiceRegistry.getInstance().registerGlobalService("service-load",
				ServiceLoadService.class);
		
	}

	private static void registerLowLevelStoreServices() {
		// The same store statistics, export and import classes are registered in both scopes under
		// identical prefixes, which is allowed because global and project prefixes sit in separate
		// lists.
		ServiceRegistry.getInstance().registerGlobalService("store-size",
				StoreStatisticsService.class);
		ServiceRegistry.getInstance().registerProjectService("store-size",
				StoreStatisticsService.class);

		ServiceRegistry.getInstance().registerGlobalService("store-export",
				StoreExportService.class);
		ServiceRegistry.getInstance().registerProjectService("store-export",
				StoreExportService.class);

		ServiceRegistry.getInstance().registerGlobalService("store-import",
				StoreImportService.class);
		ServiceRegistry.getInstance().registerProjectService("store-import",
				StoreImportService.class);

		ServiceRegistry.getInstance().registerProjectService(
				"debug-force-rollback/", ForceRollbackService.class);
		// This snapshot service is global only, while the forced-rollback service above is project
		// only.
		ServiceRegistry.getInstance().registerGlobalService(
				"debug-storage-snapshot/", CleanSlateService.class);
	}

	private static void registerLogServices() {
		// The short and detailed log prefixes end in a slash, so they match sub-paths only.
		// "worker-log" and "service-log" have no slash and match any target that starts with them.
		ServiceRegistry.getInstance().registerGlobalService(
				"worker-short-log/", WorkerShortLogService.class);
		ServiceRegistry.getInstance().registerGlobalService(
				"worker-detailed-log/", WorkerDetailedLogService.class);
		ServiceRegistry.getInstance().registerGlobalService(
				"service-short-log/", ServiceShortLogService.class);
		ServiceRegistry.getInstance().registerGlobalService(
				"service-detailed-log/", ServiceDetailedLogService.class);
		ServiceRegistry.getInstance().registerGlobalService("worker-log",
				WorkerLogDownloadService.class);
		ServiceRegistry.getInstance().registerGlobalService("service-log",
				ServiceLogDownloadService.class);
		// "service-user-matrix-log" does not begin with "service-log", so it does not collide with
		// the download prefix above.
		ServiceRegistry.getInstance().registerGlobalService(
				"service-user-matrix-log",
				ServiceUserMatrixLogDownloadService.class);
	}
	
	/** Register periodic maintenance tasks. */
	private static void registerMaintenanceTriggers() {
		// Both cleanup triggers share one hourly schedule and are added in this order.
		registerHourlyMaintenanceTrigger(OutdatedSessionCleanupTrigger.class);
		registerHourlyMaintenanceTrigger(OldLogsCleanupTrigger.class);
	}

	/** Adds a privileged task to the maintenance job registry with an hourly schedule. */
	private static void registerHourlyMaintenanceTrigger(
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		// Under the usual five-field cron reading, "0 * * * *" fires at minute zero of every hour.
		// The bound on the parameter admits only PrivilegedTriggerBase subclasses.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(
				HOURLY_CRON_EXPRESSION, triggerClass);
	}

	/** Returns the single global instance of this {@link BundleContext}. */
	public static BundleContext getInstance() {
		// Returns null until the first constructor call has passed the guard; after that it is
		// always the first instance created.
		return instance;
	}
}
