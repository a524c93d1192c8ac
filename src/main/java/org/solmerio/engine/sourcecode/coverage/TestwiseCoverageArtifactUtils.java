package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.string.StringUtils;

/** Utility class for test-wise coverage artifacts. */
public class TestwiseCoverageArtifactUtils {

	/** Prefix for paths of testwise coverage artifacts. */
	public static final String TEST_PATH_PREFIX = "-tc-test-";

	/** Returns whether the given path is of a testwise coverage artifact */
	public static boolean isTestwiseCoverageArtifact(String path) {
		// Throws NullPointerException for a null path; the match is case-sensitive and must be at
		// the very start.
		return path.startsWith(TEST_PATH_PREFIX);
	}

	/** Adds the prefix to the path of a testwise coverage artifact. */
	public static String addTestwiseCoverageArtifactPrefix(String path) {
		// There is no check for an existing prefix, so calling this twice prefixes the path twice.
		return TEST_PATH_PREFIX + path;
	}

	/** Removes the prefix from the path of a testwise coverage artifact. */
	public static String removeTestwiseCoverageArtifactPrefix(String uniformPath) {
		return StringUtils.stripPrefix(uniformPath, TEST_PATH_PREFIX);
	}

}
