package org.solmerio.engine.abap;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.abap.checks.ObjectNamingCheck;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;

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

			try {
				// register check-directory for the bundle, so that it is loaded when necessary
				String classPath = ClassPathUtils.createClassPath(null, ObjectNamingCheck.class);
				CheckRegistry.getInstance().registerCheckClassDirectory(new File(classPath));
			} catch (IOException e) {
			}
		}
	}

	/** Returns the singleton bundle instance. */
	public static synchronized BundleContext getInstance() {
		// Calling this before any instance has been constructed fails the assertion.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
