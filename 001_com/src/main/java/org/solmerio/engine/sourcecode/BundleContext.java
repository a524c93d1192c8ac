package org.solmerio.engine.sourcecode;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/**
 * Bundle context for the source code bundle. Responsible for initialization of this bundle.
 */

public class BundleContext extends BundleContextBase {

	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}

			instance = this;
			CheckRegistry.getInstance()
					.registerCheckClassDirectory(bundleInfo.getClassesDirectory());
		}
	}

	/** Get the one instance of the bundle context. */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}

}
