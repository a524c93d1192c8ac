package com.melnevo.index.migration.v48_external_analysis_result;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Container for external analysis results.
 */
public class UnmigratedV48ExternalAnalysisResult implements Serializable {

	/**
	 * Must equal the UID recorded in the stored stream, since the stored bytes are deserialized
	 * into this class after the class rename.
	 */
	private static final long serialVersionUID = 1L;

	/** Findings. */
	/* package */ List<IndexFinding> findings;

	/** Code coverage. */
	/* package */ LineCoverageInfo coverageInfo;

	/** Probe based code coverage. */
	/* package */ ProbeCoverageInfo coverageProbeInfo;

	/** Multi-file range coverage */
	/* package */ MultiFileRangeCoverageInfo multiFileRangeCoverageInfo;

	/** Test Details. */
	/* package */ TestDetails testDetails;

	/** Custom fetched metrics. */
	/* package */ PairList<String, Serializable> metrics;

	/** ProcessInfo. */
	/* package */ ExternalProcessStepInfo processInfo;

	/** The library types found during library type analysis. */
	/* package */ Set<String> libraryTypes;

	/** The information about external dependencies and references. */
	/* package */ ExternalDependencyInfo dependencyInfo;

	/** Metric schema changes. */
	/* package */ List<MetricSchemaChangeEntry> metricSchemaChanges;

	/** Test execution. */
	/* package */ TestExecution testExecution;

}
