/*
 * Defines three coverage metrics (line, branch and MC/DC) and wires each into the project's code
 * metric schema with a parallel synchronizer trigger. configureProject decides for each metric
 * from its descriptor's enabled state, independent of the tools. Every enabled metric gets two
 * hidden summed count entries plus a ratio entry built from them. registerQualityIndicators
 * separately chooses from the tool set which descriptors appear in the "Test Coverage" analysis
 * group, and places that group under a "Testing" quality indicator.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.testcoverage.BranchCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.LineCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.McDcCoverageMetricSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration for the {@link LineCoverageMetricSynchronizer}.
 */
public class TestCoverageConfiguration extends AnalysisConfigurationBase {

	/**
	 * Metric IDs used as keys of the ratio entries in the metric schema; each is paired with its
	 * own coverable and covered partition names in the enable methods below.
	 */
	private static final String LINE_COVERAGE_METRIC_ID = "test-coverage";

	private static final String BRANCH_COVERAGE_METRIC_ID = "branch-coverage";

	private static final String MCDC_COVERAGE_METRIC_ID = "mcdc-coverage";

	/**
	 * Tools, which also report branch coverage.
	 */
	public static final Set<EAnalysisTool> COVERAGE_TOOLS_WITH_BRANCH_COVERAGE = EnumSet
			.of(EAnalysisTool.CTC_TESTCOVERAGE, EAnalysisTool.BULLSEYE_TESTCOVERAGE, EAnalysisTool.JACOCO);

	/** Descriptor for the line coverage metric */
	private final MetricDescriptor lineCoverageMetric = new MetricDescriptor("Line Coverage",
			"The relative amount of coverable lines covered by at least one test. Partially covered lines are counted as fully covered.");

	/** Descriptor for the branch coverage metric */
	private final MetricDescriptor branchCoverageMetric = new MetricDescriptor("Branch Coverage",
			"The relative amount of coverable branches covered by at least one test.", false);

	/** Descriptor for the MC/DC coverage metric */
	private final MetricDescriptor mcdcCoverageMetric = new MetricDescriptor("MC/DC Coverage",
			"The relative amount of MC/DC conditions that were met.", false);

	/** Constructor. */
	public TestCoverageConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Each check is independent, so any combination of the three metrics can be enabled; with
		// none enabled, no schema entries or triggers are added.
		if (lineCoverageMetric.isMetricEnabled()) {
			enableLineCoverageMetricSchema(proxy);
		}
		if (branchCoverageMetric.isMetricEnabled()) {
			enableBranchCoverageMetricSchema(proxy);
		}
		if (mcdcCoverageMetric.isMetricEnabled()) {
			enableMcDcCoverageMetricSchema(proxy);
		}
	}

	private void enableLineCoverageMetricSchema(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// For lines this yields hidden entries test-coverable-lines and test-covered-lines,
		// labelled "Test Coverable Lines" and "Test Covered Lines", and the ratio entry
		// test-coverage.
		addCoverageMetricSchema(proxy.getCodeMetricSchema(), lineCoverageMetric, "test-coverable-lines",
				"test-covered-lines", LINE_COVERAGE_METRIC_ID, "Lines");
		proxy.createTrigger(new TriggerBuilder(LineCoverageMetricSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	private void enableBranchCoverageMetricSchema(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		addCoverageMetricSchema(proxy.getCodeMetricSchema(), branchCoverageMetric, "test-coverable-branches",
				"test-covered-branches", BRANCH_COVERAGE_METRIC_ID, "Branches");
		proxy.createTrigger(new TriggerBuilder(BranchCoverageMetricSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	private void enableMcDcCoverageMetricSchema(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		addCoverageMetricSchema(proxy.getCodeMetricSchema(), mcdcCoverageMetric, "test-coverable-mcdc",
				"test-covered-mcdc", MCDC_COVERAGE_METRIC_ID, "MC/DC critera");
		proxy.createTrigger(new TriggerBuilder(McDcCoverageMetricSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Creates the coverage metrics.
	 *
	 * @param schema                   metric schema to add the metric to
	 * @param coverageMetric           the coverage metric
	 * @param coverableVolumePartition coverable volume partition's name
	 * @param coveredVolumePartition   covered volume partition's name
	 * @param coverageMetricId         technical coverage metric ID
	 * @param volumeName               volume name used for human readable texts
	 */
	protected void addCoverageMetricSchema(MetricSchemaProxy schema, MetricDescriptor coverageMetric,
			String coverableVolumePartition, String coveredVolumePartition, String coverageMetricId,
			 String volumeName) throws ProjectConfigurationException {
		// Both counts are added before the ratio entry that refers to both partition names; each
		// count reads from an index source of the same name, is hidden and is summed on
		// aggregation.
		schema.addMetric(coverableVolumePartition, schema.createMetricIndexSource(coverableVolumePartition),
				"Test Coverable " + volumeName, "", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.HIDDEN);
		schema.addMetric(coveredVolumePartition, schema.createMetricIndexSource(coveredVolumePartition),
				"Test Covered " + volumeName, "", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.HIDDEN);
		// The ratio takes its name and description from the descriptor and passes no aggregation,
		// unlike the summed counts. It is flagged as a ratio metric where low values are bad.
		schema.addMetric(coverageMetricId, schema.createDivisionMetricSource(coveredVolumePartition,
				coverableVolumePartition, 1.0), coverageMetric.getName(), coverageMetric.getDescription(),
				EMetricValueType.NUMERIC, null, EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Line coverage is part of the group for any tool set; the other two metrics are added
		// only for tools that report them.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Test Coverage", lineCoverageMetric);

		// Only the CTC tool brings MC/DC coverage into the group.
		if (tools.contains(EAnalysisTool.CTC_TESTCOVERAGE)) {
			group.add(mcdcCoverageMetric);
		}

		// Branch coverage is added when at least one tool is in the branch-reporting set. For
		// tools {JACOCO} the group holds line and branch coverage, for {CTC_TESTCOVERAGE} it holds
		// line, MC/DC and branch, and for an empty set it holds only line coverage.
		if (!CollectionUtils.intersectionSet(tools, COVERAGE_TOOLS_WITH_BRANCH_COVERAGE).isEmpty()) {
			group.add(branchCoverageMetric);
		}

		template.registerAnalysisGroup(group);

		// The group is registered on its own and also under a new "Testing" quality indicator
		// template.
		template.registerQualityIndicatorTemplate(
				new QualityIndicatorTemplate("Testing", group));
	}
}
