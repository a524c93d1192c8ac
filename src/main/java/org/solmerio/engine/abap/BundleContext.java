package org.solmerio.engine.abap;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/** Per-bundle context (purely a convenience). */
public class BundleContext extends BundleContextBase {

	/** Singleton instance. */
	private static BundleContext instance;

	/** {@inheritDoc} */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Only the first instance becomes the singleton and registers the check directory. Later
		// instances are initialized by the base class but otherwise ignored.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}

			instance = this;

			// register check-directory for the bundle, so that it is loaded when necessary; only the
			// bundle's own package directory, as the class path root holds the checks of all bundles
			CheckRegistry.getInstance().registerCheckClassDirectory(bundleInfo.getClassesDirectory());
		}
	}

	/** Returns the singleton bundle instance. */
	public static synchronized BundleContext getInstance() {
		// Calling this before any instance has been constructed fails the assertion.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
