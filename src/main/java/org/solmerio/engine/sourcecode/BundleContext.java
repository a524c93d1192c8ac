package org.solmerio.engine.sourcecode;

import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;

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
			// The checks of the check framework (eu.galriro.check) belong to this bundle but lie
			// outside its package directory, so their directory is registered as well.
			try {
				CheckRegistry.getInstance().registerCheckClassDirectory(
						new File(ClassPathUtils.createClassPath(null, CheckImplementationBase.class), "eu/galriro/check"));
			} catch (IOException e) {
				throw new IllegalStateException("Class path of the check framework not found", e);
			}
		}
	}

	/** Get the one instance of the bundle context. */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}

}
