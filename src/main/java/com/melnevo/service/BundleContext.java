package com.melnevo.service;

import com.melnevo.core.migration.EMelnevoVersion;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** {@link BundleContext} for this bundle. */
public class BundleContext extends BundleContextBase {

	/** Log4j logger. */
	private static final Logger LOGGER = Logger.getLogger(BundleContext.class);

	/** Tool version details. */
	private String melnevoVersionDetails = "Developer build";

	/** The static instance. */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;

			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
			readMelnevoVerion();
		}
	}

	/**
	 * Returns the {@link EMelnevoVersion#CURRENT_VERSION} and the contents of
	 * version.txt.
	 */
	public String getMelnevoVersionDetails() {
		return melnevoVersionDetails;
	}

	/** Read the Melnevo version from the file version.txt. */
	private void readMelnevoVerion() {
		try {
			File versionFile = getResourceAsFile("version.txt");
			if (FileSystemUtils.isReadableFile(versionFile)) {
				melnevoVersionDetails = "Version " + EMelnevoVersion.CURRENT_VERSION + " ("
						+ FileSystemUtils.readFileUTF8(versionFile).trim() + ")";
			}
		} catch (IOException e) {
			LOGGER.error("Unable to read Melnevo version details from file.", e);
		}
	}

	/** Returns the instance of this {@link BundleContext}. */
	public synchronized static BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
