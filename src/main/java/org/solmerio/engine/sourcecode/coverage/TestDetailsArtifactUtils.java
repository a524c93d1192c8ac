package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.string.StringUtils;

public class TestDetailsArtifactUtils {

	/** Prefix used for artifacts containing test-related details (like coverage). */
	public static final String TEST_DETAILS_PATH_PREFIX = "-test-details-";

	/** Checks if a given file path refers to an artifact containing test details. */
	public static boolean isTestDetailsArtifact(String path) {
		// Matches only at the start of the path. A null path throws a NullPointerException.
		return path.startsWith(TEST_DETAILS_PATH_PREFIX);
	}

	/**
	 * Removes the test details prefix from a uniform path of a test details artifact.
	 * If the uniformPath does not start with the correct prefix, the path is returned as is.
	 */
	public static String removeTestDetailsArtifactPrefix(String uniformPath) {
		// Only the leading prefix is stripped.
		return StringUtils.stripPrefix(uniformPath, TEST_DETAILS_PATH_PREFIX);
	}
}
