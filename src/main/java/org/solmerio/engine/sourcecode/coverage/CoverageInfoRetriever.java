package org.solmerio.engine.sourcecode.coverage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/**
 * Wrapper class that wraps access to existing coverage information.
 * 
 */
public class CoverageInfoRetriever {

	/** Map of artifact names to line-based coverage info. */
	private final Map<String, LineCoverageInfo> lineCoverage;

	/** Map of artifact names to probe-based coverage info. */
	private final Map<String, ProbeCoverageInfo> probeCoverage;

	/** Map of test external IDs to test-wise coverage info. */
	private final Map<String, MultiFileRangeCoverageInfo> testwiseCoverage;

	/** Function that normalizes the report locations. */
	private final Function<String, String> reportLocationNormalization;

	/** Constructor. */
	public CoverageInfoRetriever(boolean caseSensitive) {
		this(caseSensitive, null);
	}

	/** Constructor for a case-insensitive coverage info retriever. */
	public CoverageInfoRetriever() {
		this(false, null);
	}

	/**
	 * Constructor for a case-insensitive coverage info retriever which
	 * normalizes the report locations with the given function
	 */
	public CoverageInfoRetriever(Function<String, String> reportLocationNormalization) {
		this(false, reportLocationNormalization);
	}

	/**
	 * Constructor with configurable case-sensitivity which normalizes the
	 * report locations with the given function.
	 */
	public CoverageInfoRetriever(boolean caseSensitive,
			Function<String, String> reportLocationNormalization) {
		// Case sensitivity applies only to the line and probe maps. The testwise map is always a
		// plain HashMap, so test IDs stay case-sensitive.
		if (caseSensitive) {
			lineCoverage = new HashMap<>();
			probeCoverage = new HashMap<>();
		} else {
			lineCoverage = new CaseInsensitiveMap<>();
			probeCoverage = new CaseInsensitiveMap<>();
		}
		testwiseCoverage = new HashMap<>();
		this.reportLocationNormalization = reportLocationNormalization;
	}

	/**
	 * Get the line coverage info based on the qualified name of the source
	 * artifact or create it if it does not exist. The source unit must belong
	 * to the current project. For globally unique names, this method should be
	 * present. It has to be adjusted if the namespacing of the source code
	 * elements deviates from the scheme (root/fq.class.name/method decl). In
	 * such cases, a mapping from the old scheme to the new one has to be
	 * specified.
	 */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String qualifiedSourceName) {
		// The key is the normalized name, so callers must pass the raw name. Adding entries to the
		// map from getAllLineCoverage bypasses this normalization.
		return lineCoverage.computeIfAbsent(getNormalizedSourceName(qualifiedSourceName),
				k -> new LineCoverageInfo(false));
	}

	/**
	 * Get the probe coverage info based on the qualified name of the source
	 * artifact or create it if it does not exist. The source unit must belong
	 * to the current project. For globally unique names, this method should be
	 * present. It has to be adjusted if the namespacing of the source code
	 * elements deviates from the scheme (root/fq.class.name/method decl). In
	 * such cases, a mapping from the old scheme to the new one has to be
	 * specified.
	 */
	public ProbeCoverageInfo getOrCreateProbeCoverageInfo(String qualifiedSourceName) {
		// New probe coverage is created with the uploaded flag set to true.
		return probeCoverage.computeIfAbsent(getNormalizedSourceName(qualifiedSourceName),
				k -> new ProbeCoverageInfo(true));
	}

	/**
	 * Provide the coverage info per test based on the name of the test
	 * (qualified name with package for internal tests). Results in an
	 * aggregated coverage info object for each test.
	 */
	public MultiFileRangeCoverageInfo getOrCreateMultiFileRangeCoverageInfo(String testExternalId) {
		// Test IDs are used as given and never pass through the location normalization.
		return testwiseCoverage.computeIfAbsent(testExternalId,
				k -> new MultiFileRangeCoverageInfo());
	}

	/** Normalize a source name if a normalization function is present. */
	private String getNormalizedSourceName(String qualifiedSourceName) {
		String normalizedName = qualifiedSourceName;
		// Without a normalization function, names are used unchanged as map keys.
		if (this.reportLocationNormalization != null) {
			normalizedName = this.reportLocationNormalization.apply(qualifiedSourceName);
		}
		return normalizedName;
	}

	/** Checks if line coverage exists for the given source. */
	public boolean hasLineCoverage(String qualifiedSourceName) {
		return lineCoverage.containsKey(getNormalizedSourceName(qualifiedSourceName));
	}

	/**
	 * Get all paths used as a key of any internal or external coverage map
	 * (line-coverage, probe-coverage, testwise).
	 */
	public Set<String> getAllPaths() {
		// This is the union of all path keys. Paths from testwise coverage are taken as stored in
		// each test's info and are not normalized here.
		Set<String> reportPaths = new HashSet<>();
		reportPaths.addAll(lineCoverage.keySet());
		reportPaths.addAll(probeCoverage.keySet());
		reportPaths.addAll(testwiseCoverage.values().stream()
				.flatMap(v -> v.getCoverage().keySet().stream()).collect(Collectors.toSet()));
		return reportPaths;
	}

	/** Get all stored line-based coverage info. */
	public Map<String, LineCoverageInfo> getAllLineCoverage() {
		// Returns the live map rather than a copy, so changes made through it change this
		// retriever.
		return lineCoverage;
	}

	/** Get all stored probe-based coverage info. */
	public Map<String, ProbeCoverageInfo> getAllProbeCoverage() {
		return probeCoverage;
	}

	/** Get all test wise coverage. */
	public Map<String, MultiFileRangeCoverageInfo> getAllTestwiseCoverage() {
		return testwiseCoverage;
	}

}
