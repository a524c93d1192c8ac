package org.solmerio.engine.service;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.cache.IndexCacheRegistry;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.authentication.AcceptAllAuthenticator;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.DenyAllAuthenticator;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.logs.OldLogsCleanupTrigger;
import org.solmerio.engine.service.permissions.PermissionIndex;

/**
 * Source file context information to locate all necessary services, conversions
 * etc.
 */
public class BundleContext extends BundleContextBase {

	/** Trigger cron expression to run every hour */
	private static final String HOURLY_CRON_EXPRESSION = "0 * * * *";

	/** The singleton instance. */
	private static BundleContext instance;

	/** Creates the context for the bundle containing the specified package. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Runs before the singleton check, so every constructed context reaches it, including
		// those that return early below.
		registerAuthenticators();

		// Only the first context becomes the instance. Later ones return here and skip service,
		// index, trigger and cache registration, so each of those happens once.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
		}

		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
		registerGlobalIndices(bundleInfo);

		registerMaintenanceTriggers();

		IndexCacheRegistry.INSTANCE.registerCacheInitializer(PermissionIndex::initializePermissionCache);
	}

	/** Register authenticators supported. */
	private static void registerAuthenticators() {
		AuthenticationManager authenticationManager = AuthenticationManager
				.getInstance();
		// The check and the three registrations share one lock on the manager, so two contexts
		// built concurrently cannot both pass the check and register twice.
		synchronized (authenticationManager) {
			if (!authenticationManager.isInitialized()) {
				authenticationManager
						.registerAuthenticator(HashedStoredPasswordAuthenticator.class);
				authenticationManager
						.registerAuthenticator(AcceptAllAuthenticator.class);
				authenticationManager
						.registerAuthenticator(DenyAllAuthenticator.class);
			}
		}
	}

	/**
	 * Register all global indices that were found in the crawling process to the 
	 * {@link GlobalSchemaRegistry}. We need to ensure that this is not done twice.
	 */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/**
	 * Register all required maintenance triggers for triggers that are started
	 * via cron expressions.
	 */
	private static void registerMaintenanceTriggers() {

		registerHourlyMaintenanceTrigger(OutdatedSessionCleanupTrigger.class);
		registerHourlyMaintenanceTrigger(OldLogsCleanupTrigger.class);

		// add new triggers here...
	}

	/** Registers a given scheduled trigger to run every hour. */
	private static void registerHourlyMaintenanceTrigger(
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		// Five-field cron: minute 0 of every hour.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(
				HOURLY_CRON_EXPRESSION, triggerClass);
	}

	/** Get the context instance. */
	public static BundleContext getInstance() {
		// Null until the first context has been constructed.
		return instance;
	}

}
