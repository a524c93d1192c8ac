package org.solmerio.engine.java;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/**
 * Context for this bundle. Only the first created instance is kept as the
 * singleton instance.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton instance of this context. */
	private static BundleContext instance;

	/**
	 * Create new instance.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// Later instances are still constructed but never published, so getInstance keeps
		// returning the first one. The lock matches the static synchronized getInstance.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
		}
	}

	/** Get singleton instance. */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
