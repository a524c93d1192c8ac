package org.solmerio.engine.sourcecode.coverage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/**
 * Instances of this class can be used to manage coverage information and, if
 * present, testwise coverage
 */
public class CoverageInfoRetriever {

	/** Mapping from qualified source names to {@link LineCoverageInfo} */
	private final CaseInsensitiveMap<LineCoverageInfo> lineCoverage = new CaseInsensitiveMap<>();

	/** Mapping from qualified source names to {@link ProbeCoverageInfo} */
	private final CaseInsensitiveMap<ProbeCoverageInfo> probeCoverage = new CaseInsensitiveMap<>();

	/**
	 * Mapping from test IDs to the full coverage information (for multiple
	 * files) per test.
	 */
	private final Map<String, MultiFileRangeCoverageInfo> testwiseCoverage = new HashMap<>();

	/** Allows to normalize component-/site-specific coverage ids */
	private final Function<String, String> reportLocationNormalization;

	/** Creates a {@link CoverageInfoRetriever} instance without normalization */
	public CoverageInfoRetriever() {
		this(null);
	}

	/**
	 * Creates a {@link CoverageInfoRetriever} instance with the given
	 * {@code reportLocationNormalization}
	 */
	public CoverageInfoRetriever(Function<String, String> reportLocationNormalization) {
		this.reportLocationNormalization = reportLocationNormalization;
	}

	/**
	 * Retrieves or creates (if it does not yet exist) the
	 * {@link LineCoverageInfo} instance for the given unique name.
	 */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String qualifiedSourceName) {
		// Names are normalized before the case-insensitive lookup, so names that differ only in
		// case, or that normalize to the same value, share one instance.
		return lineCoverage.computeIfAbsent(getNormalizedSourceName(qualifiedSourceName),
				k -> new LineCoverageInfo(false));
	}

	/**
	 * Retrieves or creates (if it does not yet exist) the
	 * {@link ProbeCoverageInfo} instance for the given unique name.
	 */
	public ProbeCoverageInfo getOrCreateProbeCoverageInfo(String qualifiedSourceName) {
		// Entries created here are always marked as uploaded, so a file with zero probes still
		// counts as uploaded.
		return probeCoverage.computeIfAbsent(getNormalizedSourceName(qualifiedSourceName),
				k -> new ProbeCoverageInfo(true));
	}

	/**
	 * Retrieves or creates (if it does not yet exist) the
	 * {@link MultiFileRangeCoverageInfo} instance for the given test external id.
	 */
	public MultiFileRangeCoverageInfo getOrCreateMultiFileRangeCoverageInfo(String testExternalId) {
		// Test IDs are neither normalized nor case-insensitive, unlike source names, so they must
		// match exactly.
		return testwiseCoverage.computeIfAbsent(testExternalId, k -> new MultiFileRangeCoverageInfo());
	}

	/**
	 * Returns the given qualified source name normalized via the
	 * {@code reportLocationNormalization} function.
	 */
	private String getNormalizedSourceName(String qualifiedSourceName) {
		String normalizedName = qualifiedSourceName;
		// A null function, as set by the no-argument constructor, leaves names unchanged.
		if (reportLocationNormalization != null) {
			normalizedName = reportLocationNormalization.apply(qualifiedSourceName);
		}
		return normalizedName;
	}

	/** Returns {@code true} if line coverage is included for the given source file. */
	public boolean hasLineCoverage(String qualifiedSourceName) {
		// This must normalize the same way as the create methods, or lookups miss entries stored
		// under the normalized name.
		return lineCoverage.containsKey(getNormalizedSourceName(qualifiedSourceName));
	}

	/** Returns all coverage information per source file. */
	public CaseInsensitiveMap<LineCoverageInfo> getAllLineCoverage() {
		// Returns the live map, so changes made through it affect this retriever.
		return lineCoverage;
	}

	/** Returns all coverage information per source file. */
	public CaseInsensitiveMap<ProbeCoverageInfo> getAllProbeCoverage() {
		return probeCoverage;
	}

	/**
	 * Returns the testwise coverage information.
	 */
	public Map<String, MultiFileRangeCoverageInfo> getAllTestwiseCoverage() {
		return testwiseCoverage;
	}

}
