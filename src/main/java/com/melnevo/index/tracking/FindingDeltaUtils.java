package com.melnevo.index.tracking;

import org.solmerio.engine.commons.findings.DetachedFinding;

/**
 * Helper methods handling findings delta data.
 */
public class FindingDeltaUtils {

	/**
	 * Removes all characters other than ASCII letters from the given group name
	 * or finding message and transforms it to lower case. Returns an empty
	 * string for <code>null</code>.
	 */
	public static String normalizeGroupNameOrMessage(String message) {
		// Null maps to an empty string, so callers can compare results without null checks.
		if (message == null) {
			return "";
		}
		// For example, "Unused var_x2!" becomes "unusedvarx".
		return message.replaceAll("[^a-zA-Z]+", "").toLowerCase();
	}

	/** Returns the normalized message of the given finding (see {@link #normalizeGroupNameOrMessage(String)}). */
	public static String getNormalizedFindingMessage(DetachedFinding finding) {
		return normalizeGroupNameOrMessage(finding.getMessage());
	}
}
