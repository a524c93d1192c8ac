package org.solmerio.engine.core.configuration;

/**
 * Features that are off unless switched on at start with the system property
 * <code>com.melnevo.feature-toggle.NAME=true</code>.
 */
public enum EFeatureToggle {

	/** Filters the coverable volume as one customer requires. */
	BMW_COVERABLE_VOLUME_FILTER,

	/** Disables the check whether the server has enough memory for its workers. */
	DISABLE_MEMORY_CHECK,

	/** Enables the demo landing page with self-registration. */
	ENABLE_DEMO_LANDING_PAGE,

	/** Enables the new labeling of Git branches. */
	NEW_GIT_BRANCH_LABELING,

	/** Enables the login with GitHub. */
	GITHUB_AUTHENTICATION;

	/** Prefix of the system properties that switch the features on. */
	private static final String PROPERTY_PREFIX = "com.melnevo.feature-toggle.";

	/** Returns whether the feature is switched on. */
	public boolean isEnabled() {
		return Boolean.getBoolean(PROPERTY_PREFIX + name());
	}
}
