package org.solmerio.engine.index.license;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Licence check of the server. The licensed languages, repository connectors, issue trackers and
 * review tools, the audit, taint analysis and LDAP features and the number of users are granted
 * only by a valid licence, read from the licence file at {@link #getLicenseLocation()}.
 * <p>
 * A licence is valid only if it carries the maker's signature. The maker's verification key is not
 * part of this source, so no licence can be verified here: like a licence server that cannot be
 * reached, this check refuses every licence and grants nothing. No setting, file or call can pass
 * it.
 */
public class LicenseManager {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(LicenseManager.class);

	/** The system property that names the licence file. */
	public static final String LICENSE_FILE_PROPERTY = "melnevo.license.file";

	/** The name of the licence file looked up in the working directory by default. */
	public static final String DEFAULT_LICENSE_FILE_NAME = "melnevo.license";

	/** The single instance. */
	private static LicenseManager instance;

	/** The location of the licence file. */
	private final String licenseLocation;

	/** The errors found while reading and checking the licence. */
	private final List<String> errors = new ArrayList<>();

	/** Constructor. Reads and checks the licence. */
	private LicenseManager() {
		licenseLocation = new File(System.getProperty(LICENSE_FILE_PROPERTY, DEFAULT_LICENSE_FILE_NAME))
				.getAbsolutePath();
		checkLicense();
	}

	/** Returns the single instance. */
	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/** Reads the licence file and records why it can not be accepted. */
	private void checkLicense() {
		File file = new File(licenseLocation);
		if (!file.isFile()) {
			errors.add("No licence file found at " + licenseLocation);
		} else if (!file.canRead()) {
			errors.add("The licence file " + licenseLocation + " can not be read");
		} else {
			errors.add("The licence at " + licenseLocation
					+ " can not be verified: the maker's verification key is not available");
		}
		for (String error : errors) {
			LOGGER.warn(error);
		}
	}

	/** Returns whether a valid licence is present. */
	private boolean hasValidLicense() {
		return getLicense() != null;
	}

	/**
	 * Returns a description of the valid licence, or <code>null</code> if there is none (always, as
	 * no licence can be verified).
	 */
	public String getLicense() {
		return null;
	}

	/** Returns the location of the licence file. */
	public String getLicenseLocation() {
		return licenseLocation;
	}

	/** Returns the errors found while checking the licence. */
	public List<String> getErrors() {
		return Collections.unmodifiableList(errors);
	}

	/**
	 * Returns whether the given feature (a language, repository connector, issue tracker or review
	 * tool) is licensed.
	 */
	public boolean isLicensed(Enum<?> feature) {
		return hasValidLicense();
	}

	/** Returns whether the audit features are licensed. */
	public boolean isAuditLicensed() {
		return hasValidLicense();
	}

	/** Returns whether the taint analysis is licensed. */
	public boolean isTaintAnalysisLicensed() {
		return hasValidLicense();
	}

	/** Returns whether the LDAP connection is licensed. */
	public boolean isLDAPLicensed() {
		return hasValidLicense();
	}

	/** Returns whether the given number of users exceeds the number the licence allows. */
	public boolean isUserLimitExceeded(int userCount) {
		return !hasValidLicense() && userCount > 0;
	}
}
