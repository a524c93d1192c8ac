/*
 * Holds one element's analysis results from an external upload (findings, line, probe and
 * multi-file range coverage, test details, metrics, process step, library types, dependency info,
 * metric schema changes and test execution), each optional; the result index serializes one of
 * these under each partition and path key. Instances come from the nested builder, from
 * createFromImportInfo, which fills at most one field from one import info, or from the copy
 * constructor. Every path ends in the private constructor, which drops empty findings and metrics,
 * copies some inputs and sorts findings, metrics and schema changes. The builder fills a private
 * all-null instance field by field, refusing to set a field twice, and build() runs that instance
 * through the constructor again. toExternalAnalysisResults turns the filled fields into a list of
 * typed result elements.
 */
package com.melnevo.index.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLibraryTypes;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLibraryTypes;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * <p>
 * Represents the analysis results for a element uploaded to the external upload
 * mechanism.
 * </p>
 * <p>
 * This object is <em>immutable</em>. See {@link ExternalAnalysisResultBuilder}
 * for more information and how to create new objects.
 * </p>
 */
public class ExternalAnalysisResult implements Serializable {

	/** Version of class for {@link Serializable}. */
	private static final long serialVersionUID = 1;

	/** List of findings. */
	private List<IndexFinding> findings;

	/** Line coverage. */
	private LineCoverageInfo coverageInfo;

	/** Probe coverage. */
	private ProbeCoverageInfo coverageProbeInfo;

	/** Multi-File Range Based Coverage. */
	private MultiFileRangeCoverageInfo multiFileRangeCoverageInfo;

	/** Additional information for tests */
	private TestDetails testDetails;

	/** External metrics. */
	private PairList<String, Serializable> metrics;

	/** External process. */
	private ExternalProcessStepInfo processInfo;

	/**
	 * Library Types
	 */
	private Set<String> libraryTypes;

	/**
	 * Dependency info, or null when unset; stored as passed, without a copy.
	 */
	private ExternalDependencyInfo dependencyInfo;

	/** Metric schema changes. */
	private List<MetricSchemaChangeEntry> metricSchemaChanges;

	/** Test execution. */
	private TestExecution testExecution;

	/**
	 * Null or empty findings and metrics are stored as null, so getFindings never returns null and
	 * the builder's "set twice" checks see these fields as unset. Findings and metric schema
	 * changes are copied into new lists before sortState sorts them. Metrics are kept by
	 * reference, so sortState reorders the list that was passed in.
	 */
	private ExternalAnalysisResult(List<IndexFinding> findings, LineCoverageInfo coverageInfo,
			ProbeCoverageInfo coverageProbeInfo, MultiFileRangeCoverageInfo multiFileRangeCoverageInfo,
			TestDetails testDetails, PairList<String, Serializable> metrics, ExternalProcessStepInfo processInfo,
			Collection<String> libraryTypes, List<MetricSchemaChangeEntry> metricSchemaChanges,
			ExternalDependencyInfo dependencyInfo, TestExecution testExecution) {
		// Unlike library types and metric schema changes, an empty findings list is folded into
		// null here, so the object never keeps an empty findings list.
		if (findings == null || findings.isEmpty()) {
			this.findings = null;
		} else {
			this.findings = new ArrayList<>(findings);
		}

		// The stored line coverage is the result of createStableCopy, not the passed instance;
		// probe coverage below has no such step and is stored as passed.
		if (coverageInfo != null) {
			this.coverageInfo = coverageInfo.createStableCopy();
		} else {
			this.coverageInfo = null;
		}
		// Same stable-copy step as line coverage; null stays null.
		if (multiFileRangeCoverageInfo != null) {
			this.multiFileRangeCoverageInfo = multiFileRangeCoverageInfo.createStableCopy();
		} else {
			this.multiFileRangeCoverageInfo = null;
		}
		// Test details, probe coverage and process info are kept by reference.
		this.testDetails = testDetails;
		this.coverageProbeInfo = coverageProbeInfo;

		this.processInfo = processInfo;

		// Library types are copied into a new HashSet; an empty collection yields an empty set,
		// not null, so only a null argument leaves this field null.
		if (libraryTypes == null) {
			this.libraryTypes = null;
		} else {
			this.libraryTypes = new HashSet<>(CollectionUtils.sort(libraryTypes));
		}

		if (metrics == null || metrics.isEmpty()) {
			this.metrics = null;
		} else {
			this.metrics = metrics;
		}

		// An empty list is kept as an empty list; only a null argument leaves the field at its
		// default null.
		if (metricSchemaChanges != null) {
			this.metricSchemaChanges = new ArrayList<>(metricSchemaChanges);
		}
		this.dependencyInfo = dependencyInfo;
		this.testExecution = testExecution;
		// Sorting runs after the copies, so it reorders the new findings and schema change lists
		// and the shared metrics list.
		sortState();
	}

	/** Creates a copy of the given object. */
	public ExternalAnalysisResult(ExternalAnalysisResult source) {
		// Passes the raw fields, not the getters, so null findings stay null; the constructor then
		// gives the copy its own findings and schema change lists and stable coverage copies,
		// while metrics and the other values are shared with the source.
		this(source.findings, source.coverageInfo, source.coverageProbeInfo, source.multiFileRangeCoverageInfo,
				source.testDetails, source.metrics, source.processInfo, source.libraryTypes, source.metricSchemaChanges,
				source.dependencyInfo, source.testExecution);
	}

	/**
	 * Creates result data from import info.
	 */
	public static ExternalAnalysisResult createFromImportInfo(ExternalAnalysisImportInfo<?> importInfo) {
		// Each import info subtype maps to one builder setter; a getData value that is null, or an
		// empty list or set where the setter checks for that, leaves the built result with no
		// data.
		if (importInfo instanceof ExternalAnalysisImportInfoMetrics) {
			ExternalAnalysisImportInfoMetrics metricsImportInfo = (ExternalAnalysisImportInfoMetrics) importInfo;
			return ExternalAnalysisResult.builder().metrics(metricsImportInfo.getData()).build();
		} else if (importInfo instanceof ExternalAnalysisImportInfoLineCoverage) {
			ExternalAnalysisImportInfoLineCoverage lineCoverageImportInfo = (ExternalAnalysisImportInfoLineCoverage) importInfo;
			return ExternalAnalysisResult.builder().lineCoverage(lineCoverageImportInfo.getData()).build();
		} else if (importInfo instanceof ExternalAnalysisImportInfoProbeCoverage) {
			ExternalAnalysisImportInfoProbeCoverage probeCoverageImportInfo = (ExternalAnalysisImportInfoProbeCoverage) importInfo;
			return ExternalAnalysisResult.builder().probeCoverage(probeCoverageImportInfo.getData()).build();
		} else if (importInfo instanceof ExternalAnalysisImportInfoMultiFileRangeCoverage) {
			ExternalAnalysisImportInfoMultiFileRangeCoverage rangeCoverage = (ExternalAnalysisImportInfoMultiFileRangeCoverage) importInfo;
			return ExternalAnalysisResult.builder().multiFileRangeCoverage(rangeCoverage.getData()).build();
		} else if (importInfo instanceof ExternalAnalysisImportInfoTestDetails) {
			ExternalAnalysisImportInfoTestDetails testDetailsImportInfo = (ExternalAnalysisImportInfoTestDetails) importInfo;
			return ExternalAnalysisResult.builder().testDetails(testDetailsImportInfo.getData()).build();
		} else if (importInfo instanceof ExternalAnalysisImportInfoDependencyInfo) {
			ExternalAnalysisImportInfoDependencyInfo dependencyImportInfo = (ExternalAnalysisImportInfoDependencyInfo) importInfo;
			return ExternalAnalysisResult.builder().dependencyInfo(dependencyImportInfo.getData()).build();
		} else if (importInfo instanceof ExternalAnalysisImportInfoLibraryTypes) {
			ExternalAnalysisImportInfoLibraryTypes libraryTypesImportInfo = (ExternalAnalysisImportInfoLibraryTypes) importInfo;
			return ExternalAnalysisResult.builder().libraryTypes(libraryTypesImportInfo.getData()).build();
		} else if (importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo) {
			ExternalAnalysisImportInfoProcessStepInfo processStepImportInfo = (ExternalAnalysisImportInfoProcessStepInfo) importInfo;
			return ExternalAnalysisResult.builder().processInfo(processStepImportInfo.getData()).build();
		} else if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange) {
			ExternalAnalysisImportInfoMetricSchemaChange metricSchemaChangeImportInfo = (ExternalAnalysisImportInfoMetricSchemaChange) importInfo;
			return ExternalAnalysisResult.builder().metricSchemaChanges(metricSchemaChangeImportInfo.getData())
					.build();
		} else if (importInfo instanceof ExternalAnalysisImportInfoTestExecution) {
			ExternalAnalysisImportInfoTestExecution testExecutionImportInfo = (ExternalAnalysisImportInfoTestExecution) importInfo;
			return ExternalAnalysisResult.builder().testExecution(testExecutionImportInfo.getData()).build();
		}

		// Reached for any other subtype. A null argument fails every instanceof test and throws
		// NullPointerException at getClass here instead.
		throw new IllegalArgumentException("Unknown import info type " + importInfo.getClass());
	}

	/** Returns the findings or empty {@link UnmodifiableList} to avoid NPEs. */
	public UnmodifiableList<IndexFinding> getFindings() {
		// Null is the only stored form of no findings, so this branch also covers the empty case.
		if (findings == null) {
			return CollectionUtils.emptyList();
		}

		return CollectionUtils.asUnmodifiable(findings);
	}

	/**
	 * Return metrics.
	 */
	public PairList<String, Serializable> getMetrics() {
		// Returns the stored list itself, or null when no non-empty metrics were given.
		return metrics;
	}

	/** Returns the line coverage info or <code>null</code>. */
	public LineCoverageInfo getLineCoverageInfo() {
		return coverageInfo;
	}

	/** Returns the probe coverage info or <code>null</code>. */
	public ProbeCoverageInfo getProbeCoverageInfo() {
		return coverageProbeInfo;
	}

	/** Returns the multi-file range coverage info or <code>null</code>. */
	public MultiFileRangeCoverageInfo getMultiFileRangeCoverageInfo() {
		return multiFileRangeCoverageInfo;
	}

	/** Returns the test details or <code>null</code>. */
	public TestDetails getTestDetails() {
		return testDetails;
	}

	/** Returns the process info or <code>null</code>. */
	public ExternalProcessStepInfo getProcessInfo() {
		return processInfo;
	}

	/**
	 * Returns library type(s)
	 */
	public UnmodifiableSet<String> getLibraryTypes() {
		// Only a result made with null library types, such as the builder's initial instance or a
		// copy of it, reaches this branch; results from build() hold an empty set instead.
		if (libraryTypes == null) {
			return CollectionUtils.emptySet();
		}

		return CollectionUtils.asUnmodifiable(libraryTypes);
	}

	/**
	 * Returns the dependency info as stored, or null when none was set.
	 */
	public ExternalDependencyInfo getDependencyInfo() {
		return dependencyInfo;
	}

	/**
	 * Returns the stored list itself, not an unmodifiable view as getFindings does; null when no
	 * schema changes were given.
	 */
	public List<MetricSchemaChangeEntry> getMetricSchemaChanges() {
		return metricSchemaChanges;
	}

	/** Returns test execution or <code>null</code>. */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/**
	 * Returns the {@link ExternalAnalysisResults} form that the result index stores: one element for each field that
	 * holds data.
	 */
	public ExternalAnalysisResults toExternalAnalysisResults() {
		// Elements are added in this fixed order, whatever order the setters were called in.
		// Example: a result with metrics and line coverage yields the line coverage element first,
		// then the metrics element.
		ExternalAnalysisResults results = new ExternalAnalysisResults();
		if (coverageInfo != null) {
			results.addResult(new ExternalAnalysisResultLineCoverage(coverageInfo));
		}
		if (coverageProbeInfo != null) {
			results.addResult(new ExternalAnalysisResultProbeCoverage(coverageProbeInfo));
		}
		if (dependencyInfo != null) {
			results.addResult(new ExternalAnalysisResultDependencyInfo(dependencyInfo));
		}
		if (findings != null) {
			results.addResult(new ExternalAnalysisResultFindings(findings));
		}
		// Library types and schema changes need the extra empty check because the constructor
		// keeps empty collections for them, while findings and metrics are already null when
		// empty.
		if (!CollectionUtils.isNullOrEmpty(libraryTypes)) {
			results.addResult(new ExternalAnalysisResultLibraryTypes(libraryTypes));
		}
		if (multiFileRangeCoverageInfo != null) {
			results.addResult(new ExternalAnalysisResultMultiFileRangeCoverage(multiFileRangeCoverageInfo));
		}
		if (testDetails != null) {
			results.addResult(new ExternalAnalysisResultTestDetails(testDetails));
		}
		if (metrics != null) {
			results.addResult(new ExternalAnalysisResultMetrics(metrics));
		}
		if (!CollectionUtils.isNullOrEmpty(metricSchemaChanges)) {
			results.addResult(new ExternalAnalysisResultMetricSchemaChange(metricSchemaChanges));
		}
		if (processInfo != null) {
			results.addResult(new ExternalAnalysisResultProcessStepInfo(processInfo));
		}
		if (testExecution != null) {
			results.addResult(new ExternalAnalysisResultTestExecution(testExecution));
		}
		return results;
	}

	/** Sort state to avoid non-deterministic ordering. */
	private void sortState() {
		// Findings use the stable comparator of IndexFinding, metrics are ordered by their String
		// first element, and schema changes by their toString text.
		if (findings != null) {
			findings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		}
		if (metrics != null) {
			CollectionUtils.sortByFirst(metrics);
		}
		if (metricSchemaChanges != null) {
			metricSchemaChanges.sort(Comparator.comparing(MetricSchemaChangeEntry::toString));
		}
	}

	/** Returns a new {@link ExternalAnalysisResultBuilder} to create a new object. */
	public static ExternalAnalysisResultBuilder builder() {
		// Each call returns a fresh builder with every field unset.
		return new ExternalAnalysisResultBuilder();
	}

	/**
	 * Builder class for creating new {@link ExternalAnalysisResult} objects. The
	 * object to be build can be configured by calling the "setter" methods.
	 * {@link #merge(ExternalAnalysisResult)} can be used to set all fields to the
	 * values from the referenced object.
	 * <p>
	 * The "setter" methods return the builder object itself which enables chaining
	 * of calls.
	 * <p>
	 * Every field can be set only once. Calling a setter twice or a setter after
	 * {@link #merge(ExternalAnalysisResult)} fails an assertion.
	 */
	public static class ExternalAnalysisResultBuilder {

		/** Object to be build */
		private final ExternalAnalysisResult result;

		private ExternalAnalysisResultBuilder() {
			// The working instance starts with every field null, which is the state the set-twice
			// checks test against.
			result = new ExternalAnalysisResult(null, null, null, null, null, null, null, null, null, null, null);
		}

		/** Builds the object. */
		public ExternalAnalysisResult build() {
			// Runs the stored values through the constructor again, so each build() returns a new
			// object with its own findings and schema change lists. getFindings and
			// getLibraryTypes turn null into empty collections here; the constructor maps empty
			// findings back to null but turns empty library types into an empty set. The builder
			// is not reset, so building twice gives equal results, and a setter called after
			// build() still sees the fields already set.
			return new ExternalAnalysisResult(result.getFindings(), result.getLineCoverageInfo(),
					result.getProbeCoverageInfo(), result.getMultiFileRangeCoverageInfo(), result.getTestDetails(),
					result.getMetrics(), result.getProcessInfo(), result.getLibraryTypes(),
					result.getMetricSchemaChanges(), result.getDependencyInfo(), result.getTestExecution());
		}

		/** Sets findings. */
		public final ExternalAnalysisResultBuilder findings(List<IndexFinding> findings) {
			// Null or empty input is ignored and does not count as setting the field. Example:
			// findings(emptyList) then findings(list) succeeds, while findings(list) twice fails
			// the assertion. The list is held by reference until build() copies it.
			if (findings != null && !findings.isEmpty()) {
				CCSMAssert.isTrue(result.findings == null, "Attempted to set field \"findings\" twice");
				result.findings = findings;
			}

			return this;
		}

		/** Sets line coverage info. */
		public final ExternalAnalysisResultBuilder lineCoverage(LineCoverageInfo coverageInfo) {
			// A null argument is ignored, so it never blocks a later call for the same field.
			if (coverageInfo != null) {
				CCSMAssert.isTrue(result.coverageInfo == null, "Attempted to set field \"coverageInfo\" twice");
				result.coverageInfo = coverageInfo;
			}

			return this;
		}

		/** Sets probe coverage info. */
		public final ExternalAnalysisResultBuilder probeCoverage(ProbeCoverageInfo coverageProbeInfo) {
			if (coverageProbeInfo != null) {
				CCSMAssert.isTrue(result.coverageProbeInfo == null,
						"Attempted to set field \"coverageProbeInfo\" twice");
				result.coverageProbeInfo = coverageProbeInfo;
			}

			return this;
		}

		/** Sets multi-file range coverage info. */
		public ExternalAnalysisResultBuilder multiFileRangeCoverage(
				MultiFileRangeCoverageInfo multiFileRangeCoverageInfo) {
			if (multiFileRangeCoverageInfo != null) {
				CCSMAssert.isTrue(result.multiFileRangeCoverageInfo == null,
						"Attempted to set field \"multiFileRangeCoverageInfo\" twice");
				result.multiFileRangeCoverageInfo = multiFileRangeCoverageInfo;
			}

			return this;
		}

		/** Sets test details. */
		public ExternalAnalysisResultBuilder testDetails(TestDetails testDetails) {
			// Test details are held by reference here and stay uncopied in the constructor too.
			if (testDetails != null) {
				CCSMAssert.isTrue(result.testDetails == null, "Attempted to set field \"testDetails\" twice");
				result.testDetails = testDetails;
			}

			return this;
		}

		/** Sets metrics. */
		public final ExternalAnalysisResultBuilder metrics(PairList<String, Serializable> metrics) {
			// As with findings, an empty metrics list is skipped; a non-empty list is kept by
			// reference and later sorted in place by build().
			if (metrics != null && !metrics.isEmpty()) {
				CCSMAssert.isTrue(result.metrics == null, "Attempted to set field \"metrics\" twice");
				result.metrics = metrics;
			}

			return this;
		}

		/** Sets process info. */
		public final ExternalAnalysisResultBuilder processInfo(ExternalProcessStepInfo processInfo) {
			if (processInfo != null) {
				CCSMAssert.isTrue(result.processInfo == null, "Attempted to set field \"processInfo\" twice");
				result.processInfo = processInfo;
			}

			return this;
		}

		/** Sets library type(s). */
		public final ExternalAnalysisResultBuilder libraryTypes(Set<String> libraryTypes) {
			// An empty set is skipped and leaves the field unset, so a later non-empty call still
			// works.
			if (libraryTypes != null && !libraryTypes.isEmpty()) {
				CCSMAssert.isTrue(result.libraryTypes == null, "Attempted to set field \"libraryTypes\" twice");
				result.libraryTypes = libraryTypes;
			}

			return this;
		}

		/** Sets dependency info. */
		public final ExternalAnalysisResultBuilder dependencyInfo(ExternalDependencyInfo dependencyInfo) {
			if (dependencyInfo != null) {
				CCSMAssert.isTrue(result.dependencyInfo == null, "Attempted to set field \"dependencyInfo\" twice");
				result.dependencyInfo = dependencyInfo;
			}

			return this;
		}

		/** Sets metric schema changes. */
		public final ExternalAnalysisResultBuilder metricSchemaChanges(List<MetricSchemaChangeEntry> metricSchemaChanges) {
			// Empty lists are skipped, so a result from build() never carries an empty schema
			// change list.
			if (metricSchemaChanges != null && !metricSchemaChanges.isEmpty()) {
				CCSMAssert.isTrue(result.metricSchemaChanges == null,
						"Attempted to set field \"metricSchemaChanges\" twice");
				result.metricSchemaChanges = metricSchemaChanges;
			}

			return this;
		}

		/** Sets test execution. */
		public ExternalAnalysisResultBuilder testExecution(TestExecution testExecution) {
			// Test execution is stored by reference, with no copy in the constructor either.
			if (testExecution != null) {
				CCSMAssert.isTrue(result.testExecution == null, "Attempted to set field \"testExecution\" twice");
				result.testExecution = testExecution;
			}

			return this;
		}

		/** Merges the content of the given result. */
		public ExternalAnalysisResultBuilder merge(ExternalAnalysisResult resultToMerge) {
			// Each field goes through its setter, so null and empty fields of resultToMerge are
			// skipped and any field set on both sides fails the assertion. Example: merge(a) where
			// a has line coverage, then merge(b) where b has metrics, builds a result holding
			// both; merging two results that both have findings fails.
			findings(resultToMerge.findings);
			metrics(resultToMerge.metrics);
			lineCoverage(resultToMerge.coverageInfo);
			probeCoverage(resultToMerge.coverageProbeInfo);
			multiFileRangeCoverage(resultToMerge.multiFileRangeCoverageInfo);
			testDetails(resultToMerge.testDetails);
			dependencyInfo(resultToMerge.dependencyInfo);
			processInfo(resultToMerge.processInfo);
			// A result from build() holds an empty library set when it had none; the setter's
			// empty check keeps that from blocking a later merge or setter call.
			libraryTypes(resultToMerge.libraryTypes);
			metricSchemaChanges(resultToMerge.metricSchemaChanges);
			testExecution(resultToMerge.testExecution);

			return this;
		}
	}

}
