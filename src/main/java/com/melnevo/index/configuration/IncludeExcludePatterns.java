package com.melnevo.index.configuration;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EReportFormat;

/** Class describing what to include and exclude for a file system analysis. */
public class IncludeExcludePatterns {

	/** Files to include. */
	private final List<String> includedFilePatterns;

	/** Files to exclude. */
	private final List<String> excludedFilePatterns;

	/** Contents to exclude. */
	private final List<String> excludedContentPatterns;

	/** Report file mappings */
	private final List<String> reportMappings;

	/** Default constructor */
	public IncludeExcludePatterns() {
		includedFilePatterns = new ArrayList<>();
		excludedFilePatterns = new ArrayList<>();
		excludedContentPatterns = new ArrayList<>();
		reportMappings = new ArrayList<>();
	}

	/** Append to the list of files to include */
	public IncludeExcludePatterns appendIncludedFilePatterns(String... includes) {
		// Patterns are appended in the given order. Duplicates and null elements are kept as they
		// are, and passing a null array throws a NullPointerException.
		for (String include : includes) {
			includedFilePatterns.add(include);
		}
		// Returns this instance so that calls can be chained.
		return this;
	}

	/** Append to the list of files to exclude */
	public IncludeExcludePatterns appendExcludedFilePatterns(String... excludes) {
		for (String exclude : excludes) {
			excludedFilePatterns.add(exclude);
		}
		return this;
	}

	/** Append to the list of contents to exclude */
	public IncludeExcludePatterns appendExcludedContentPatterns(String... excludes) {
		for (String exclude : excludes) {
			excludedContentPatterns.add(exclude);
		}
		return this;
	}

	/** Append report file to report type mapping */
	public IncludeExcludePatterns appendReportMapping(String pattern, EReportFormat reportFormat) {
		reportMappings.add(pattern + " -> " + reportFormat.name());
		return this;
	}

	/** Adds all patterns of the given instance to this one; null is ignored. */
	public void merge(IncludeExcludePatterns patterns) {
		// A null argument leaves this instance unchanged.
		if (patterns == null) {
			return;
		}

		// Entries are appended after this instance's own entries. Nothing is deduplicated, so
		// merging the same patterns twice lists them twice.
		includedFilePatterns.addAll(patterns.includedFilePatterns);
		excludedFilePatterns.addAll(patterns.excludedFilePatterns);
		excludedContentPatterns.addAll(patterns.excludedContentPatterns);
		reportMappings.addAll(patterns.reportMappings);
	}
}
