package com.melnevo.service;

import com.melnevo.core.migration.EMelnevoVersion;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Bundle context for the service bundle. */
public class BundleContext extends BundleContextBase {

	private static final Logger LOGGER = Logger.getLogger(BundleContext.class);

	/** In case we are in a dev. build. */
	private String melnevoVersionDetails = "Developer build";

	/** Singleton instance. */
	private static BundleContext instance;

	/** Creates singleton instance. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Only the first context is kept. Later instances skip service registration and the
		// version lookup.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
		}

		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
		// Runs after service registration. When version.txt is missing or unreadable, the details
		// stay at "Developer build".
		readMelnevoVerion();
	}

	/** Returns version details. */
	public String getMelnevoVersionDetails() {
		return melnevoVersionDetails;
	}

	/**
	 * Read out the Melnevo version from version.txt in the bundle resources.
	 */
	private void readMelnevoVerion() {
		try {
			File versionFile = getResourceAsFile("version.txt");
			if (FileSystemUtils.isReadableFile(versionFile)) {
				// The result looks like "Version <current version> (<trimmed file contents>)".
				melnevoVersionDetails = "Version " + EMelnevoVersion.CURRENT_VERSION + " ("
						+ FileSystemUtils.readFileUTF8(versionFile).trim() + ")";
			}
		} catch (IOException e) {
			LOGGER.error("Unable to read Melnevo version details from file.", e);
		}
	}

	/** Returns the singleton bundle context. */
	public static BundleContext getInstance() {
		return instance;
	}
}
