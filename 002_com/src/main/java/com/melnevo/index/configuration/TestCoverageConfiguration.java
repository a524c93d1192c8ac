/*
 * Defines the line coverage and branch coverage metrics and adds them to a project. For each
 * enabled metric, configureProject adds three schema entries to the code metric schema: a hidden
 * coverable count, a hidden covered count and a visible ratio derived from those two counts. It
 * then adds a parallel trigger for that metric's synchronizer block. registerQualityIndicators
 * publishes both metric descriptors as a "Test Coverage" group under a "Testing" indicator, but
 * only when a test coverage tool is among the selected tools.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testcoverage.BranchCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.LineCoverageMetricSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EAnalysisToolCategory;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Provides schemas and metric exposure for test coverage related metrics such as
 * covered lines or branches.
 *
 */
public class TestCoverageConfiguration extends AnalysisConfigurationBase {

	/** ID of the line coverage metric. */
	private static final String LINE_COVERAGE_METRIC_ID = "test-coverage";

	/**
	 * Built with the two-argument constructor, unlike the branch descriptor below, which passes an
	 * extra false.
	 */
	private final MetricDescriptor lineCoverageMetric = new MetricDescriptor(
			"Line Coverage",
			"The relative amount of coverable lines covered by at least one test. Partially covered lines are counted as fully covered.");

	/** ID of the branch coverage metric. */
	private static final String BRANCH_COVERAGE_METRIC_ID = "branch-coverage";

	private final MetricDescriptor branchCoverageMetric = new MetricDescriptor(
			"Branch Coverage",
			"The relative amount of coverable branches covered by at least one test.", false);

	/** Constructor. */
	public TestCoverageConfiguration() {
		autoExpose();
	}

	/**
	 * Each metric is handled on its own, so a project can get both coverage schemas, only one of
	 * them, or neither, depending on what each descriptor's isMetricEnabled reports.
	 */
	@Override
	public void configureProject(ProjectCreationProxy projectProxy) throws ProjectConfigurationException {
		if (lineCoverageMetric.isMetricEnabled()) {
			enableLineCoverageMetricSchema(projectProxy);
		}

		if (branchCoverageMetric.isMetricEnabled()) {
			enableBranchCoverageMetricSchema(projectProxy);
		}
	}

	/** Full support for test coverage metric. */
	protected void enableLineCoverageMetricSchema(ProjectCreationProxy projectProxy)
			throws ProjectConfigurationException {
		// The coverable and covered IDs become the keys of the two hidden count metrics and are
		// then referenced by the ratio metric published as "test-coverage".
		addCoverageMetricSchema(projectProxy.getCodeMetricSchema(), lineCoverageMetric,
				"test-coverable-lines",
				"test-covered-lines", LINE_COVERAGE_METRIC_ID, "Lines");

		// The synchronizer trigger is created after the schema entries exist and may run in
		// parallel with other triggers.
		projectProxy.createTrigger(new TriggerBuilder(LineCoverageMetricSynchronizer.BLOCK_NAME,
				ETriggerConcurrency.PARALLEL));
	}

	/** Full support for branch coverage metric. */
	protected void enableBranchCoverageMetricSchema(ProjectCreationProxy projectProxy)
			throws ProjectConfigurationException {
		addCoverageMetricSchema(projectProxy.getCodeMetricSchema(), branchCoverageMetric,
				"test-coverable-branches",
				"test-covered-branches", BRANCH_COVERAGE_METRIC_ID,
				"Branches");

		projectProxy.createTrigger(new TriggerBuilder(BranchCoverageMetricSynchronizer.BLOCK_NAME,
				ETriggerConcurrency.PARALLEL));
	}

	/** Adds the three metrics defining coverable, covered and relative coverage. */
	protected void addCoverageMetricSchema(MetricSchemaProxy schemaProxy, MetricDescriptor metric,
			String coverableVolumePartitionID, String coveredVolumePartitionID, String coverageMetricID,
			String volumeName) throws ProjectConfigurationException {

		// Both count metrics aggregate by SUM, so a parent's coverable and covered counts are the
		// totals of its children's counts.
		schemaProxy.addMetric(coverableVolumePartitionID,
				schemaProxy.createMetricIndexSource(coverableVolumePartitionID), "Test Coverable " + volumeName, "",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		schemaProxy.addMetric(coveredVolumePartitionID, schemaProxy.createMetricIndexSource(coveredVolumePartitionID),
				"Test Covered " + volumeName, "", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		// The ratio is covered divided by coverable: with 80 covered of 100 coverable lines it is
		// 0.8. The division reads the two count metrics registered just above, so those must keep
		// the same IDs. RATIO_METRIC and LOW_IS_BAD flag the value as a fraction where lower
		// values count as worse.
		schemaProxy.addMetric(coverageMetricID,
				schemaProxy.createDivisionMetricSource(coveredVolumePartitionID, coverableVolumePartitionID, 1.0),
				metric.getName(), metric.getDescription(), EMetricValueType.NUMERIC, null,
				EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// If the tools set is empty or holds no TEST_COVERAGE tool, nothing is registered and
		// neither metric appears in the template.
		if (!containsCoverageTool(tools)) {
			return;
		}

		// Both descriptors share one group. That group is registered on its own and then wrapped
		// in the "Testing" indicator template.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Test Coverage",
				lineCoverageMetric, branchCoverageMetric);
		template.registerAnalysisGroup(group);

		template.registerQualityIndicatorTemplate(new QualityIndicatorTemplate("Testing", group));
	}

	/** Returns whether the given tools contain a coverage tool. */
	private static boolean containsCoverageTool(Set<EAnalysisTool> tools) {
		// anyMatch yields false for an empty set.
		return tools.stream().anyMatch(tool -> tool.getCategory() == EAnalysisToolCategory.TEST_COVERAGE);
	}

}
