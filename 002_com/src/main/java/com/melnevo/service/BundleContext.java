package com.melnevo.service;

import com.melnevo.service.audit.AuditDataExportService;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.service.ServiceRegistry;

/**
 * Description of the bundle for the Melnevo Site
 */
public class BundleContext extends BundleContextBase {

	/** Single instance */
	private static BundleContext instance;

	/** Attach the bundle context. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Only the first context created becomes the instance and registers services; any later
		// one keeps its base setup but skips registration.
		if (instance != null) {
			return;
		}

		instance = this;

		// The instance is set before registration, so code run during registration already gets it
		// from getInstance().
		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);

		registerAuditServices();
	}

	/** Returns the singleton instance (once the bundle is set up). */
	public static BundleContext getInstance() {
		return instance;
	}

	/**
	 * Registers the audit data export service if an audit license is present.
	 */
	private static void registerAuditServices() {
		if (LicenseManager.getInstance().isAuditLicensed()) {
			ServiceRegistry.getInstance().registerProjectService("audit-data-export",
					AuditDataExportService.class);
		}
	}
}
