package org.solmerio.engine.sourcecode.coverage;

import java.util.Map;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/**
 * Retrieves line coverage information (associates keys such as file URI with
 * coverage info of this file).
 */
public class LineCoverageInfoRetriever {

	/** Case insensitive map for coverage data. */
	private final Map<String, LineCoverageInfo> coverageData = new CaseInsensitiveMap<LineCoverageInfo>();

	/**
	 * Optional location normalization function to apply to source location keys
	 * before attempting to retrieve coverage information.
	 */
	private Function<String, String> reportLocationNormalization;

	/** Public constructor */
	public LineCoverageInfoRetriever() {
		// A null function means source names are used as given.
		this(null);
	}

	/** Public constructor */
	public LineCoverageInfoRetriever(Function<String, String> reportLocationNormalization) {
		this.reportLocationNormalization = reportLocationNormalization;
	}

	/** Retrieves line coverage info for specified source key. */
	public LineCoverageInfo retrieve(String qualifiedSourceName) {
		String normalizedName = getNormalizedSourceName(qualifiedSourceName);
		LineCoverageInfo lineCoverageInfo = coverageData.get(normalizedName);
		// On a miss an empty info is stored, so later calls get the same instance to fill, and
		// hasCoverageData returns true for this name from then on.
		if (lineCoverageInfo == null) {
			lineCoverageInfo = new LineCoverageInfo();
			coverageData.put(normalizedName, lineCoverageInfo);
		}
		return lineCoverageInfo;
	}

	/**
	 * Normalize source name if a optional {@link #reportLocationNormalization}
	 * function was specified.
	 */
	private String getNormalizedSourceName(String qualifiedSourceName) {
		String normalizedName = qualifiedSourceName;
		if (reportLocationNormalization != null) {
			normalizedName = reportLocationNormalization.apply(qualifiedSourceName);
		}
		return normalizedName;
	}

	/**
	 * Returns whether coverage data for the given source name was already set.
	 */
	public boolean hasCoverageData(String qualifiedSourceName) {
		// Keys are normalized the same way as in retrieve, so both methods agree on which entry a
		// source name maps to.
		return coverageData.containsKey(getNormalizedSourceName(qualifiedSourceName));
	}

	/** Returns coverage data */
	public final Map<String, LineCoverageInfo> getCoverageData() {
		// This is the live internal map, so changes made through it affect later lookups.
		return coverageData;
	}
}
