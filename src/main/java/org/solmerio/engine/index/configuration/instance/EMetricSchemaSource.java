package org.solmerio.engine.index.configuration.instance;

import org.solmerio.lib.commons.string.StringUtils;

/** Enum for types of different metric sources */
public enum EMetricSchemaSource {
	/**
	 * The empty prefix makes CODE_METRICS accept every sub path, including null and empty ones.
	 */
	CODE_METRICS(""),
	NON_CODE_METRICS("-non-code-"),
	TEST_EXECUTION_METRICS("-test-executions-"),
	ISSUE_METRICS("-issues-");

	private final String pathPrefix;

	private EMetricSchemaSource(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

	/** This returns a prefix for paths starting with this type of metrics */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/**
	 * Returns <code>true</code> if the given {@code subPath} is valid for a metric threshold from this source.
	 */
	public boolean isSubPathValid(String subPath) {
		if (pathPrefix.isEmpty()) {
			return true;
		}

		// Sources with a prefix reject a null or empty sub path.
		if (StringUtils.isEmpty(subPath)) {
			return false;
		}

		return subPath.startsWith(pathPrefix);
	}

	/**
	 * Determines the source from a given {@code subPath}. This is only a best guess. If no sub-path is used, this
	 * method always returns {@link #CODE_METRICS}.
	 */
	public static EMetricSchemaSource determineFromSubPath(String subPath) {
		if (StringUtils.isEmpty(subPath)) {
			return CODE_METRICS;
		}

		// The three prefixes do not start with one another, so the order of these checks does not
		// change the result; an unmatched sub path falls back to CODE_METRICS.
		if (subPath.startsWith(NON_CODE_METRICS.getPathPrefix())) {
			return NON_CODE_METRICS;
		}

		if (subPath.startsWith(ISSUE_METRICS.getPathPrefix())) {
			return ISSUE_METRICS;
		}

		if (subPath.startsWith(TEST_EXECUTION_METRICS.getPathPrefix())) {
			return TEST_EXECUTION_METRICS;
		}

		return CODE_METRICS;
	}
}
