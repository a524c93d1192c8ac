package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.analysis.StructuringAnalysis;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Configures the {@link StructuringAnalysis} of the code: the size metrics of
 * the files (files, lines of code, source lines of code), the method
 * assessments by length, nesting depth and cyclomatic complexity, and the
 * findings of files and methods above the thresholds, in the quality indicator
 * "Structure".
 */
public class StructureConfiguration extends AnalysisConfigurationBase {

	/** The category of the structure findings. */
	private static final String STRUCTURE_CATEGORY = "Structure";

	/** Finding for long files (lines of code). */
	private final FindingDescriptor fileSizeFinding = createFinding("File size",
			"Long files are hard to understand and maintain.");

	/** Finding for long files (source lines of code). */
	private final FindingDescriptor sourceFileSizeFinding = createFinding("File size (SLOC)",
			"Files with many source lines are hard to understand and maintain.");

	/** Finding for long methods. */
	private final FindingDescriptor methodLengthFinding = createFinding("Long methods",
			"Long methods are hard to understand, test and reuse.");

	/** Finding for deeply nested methods. */
	private final FindingDescriptor nestingDepthFinding = createFinding("Deep nesting",
			"Deeply nested code is hard to understand.");

	/** Finding for complex methods. */
	private final FindingDescriptor complexityFinding = createFinding("Complex methods",
			"Methods with many paths are hard to understand and test.");

	/** Thresholds of the lines of code of a file. */
	@AConfigExposed(name = "File Size Thresholds (LOC)", description = "Lines of code of a file above which yellow and red findings are created.")
	private NumericThresholds fileSizeThresholds = new NumericThresholds(600, 1200);

	/** Thresholds of the source lines of code of a file. */
	@AConfigExposed(name = "File Size Thresholds (SLOC)", description = "Source lines of code of a file above which yellow and red findings are created.")
	private NumericThresholds sourceFileSizeThresholds = new NumericThresholds(300, 750);

	/** Thresholds of the length of a method. */
	@AConfigExposed(name = "Method Length Thresholds", description = "Lines of code of a method above which yellow and red findings are created.")
	private NumericThresholds methodLengthThresholds = new NumericThresholds(30, 75);

	/** Thresholds of the nesting depth of a method. */
	@AConfigExposed(name = "Nesting Depth Thresholds", description = "Nesting depth of a method above which yellow and red findings are created.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);

	/** Thresholds of the cyclomatic complexity of a method. */
	@AConfigExposed(name = "Cyclomatic Complexity Thresholds", description = "Cyclomatic complexity of a method above which yellow and red findings are created.")
	private NumericThresholds complexityThresholds = new NumericThresholds(10, 20);

	/** Constructor. */
	public StructureConfiguration() {
		autoExpose();
	}

	/** Creates a finding of the structure category, keeping the color the analysis gives. */
	private static FindingDescriptor createFinding(String name, String description) {
		return new FindingDescriptor(name, EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
				EFindingEnablement.AUTO, description);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(StructuringAnalysis.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		Map<String, String> thresholds = new LinkedHashMap<>();
		addThresholds(thresholds, "loc", fileSizeThresholds);
		addThresholds(thresholds, "sloc", sourceFileSizeThresholds);
		addThresholds(thresholds, "lsl", methodLengthThresholds);
		addThresholds(thresholds, "nesting", nestingDepthThresholds);
		addThresholds(thresholds, "complexity", complexityThresholds);
		trigger.getBlockParameters().add(new Pair<>("thresholds", thresholds));
		PairList<String, String> lslCounting = new PairList<>();
		lslCounting.add(Boolean.toString(false), Boolean.toString(false));
		trigger.addPairListBlockParameter("longest-statement-list.sloc-based",
				"longest-statement-list.statement-based", lslCounting);
		proxy.createTrigger(trigger);

		for (FindingDescriptor finding : new FindingDescriptor[] { fileSizeFinding, sourceFileSizeFinding,
				methodLengthFinding, nestingDepthFinding, complexityFinding }) {
			proxy.addFindingsSchemaEntry(STRUCTURE_CATEGORY, finding.getName(), finding);
		}

		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		addSizeMetric(schema, "elements", "Files", "The number of files.");
		addSizeMetric(schema, "loc", "Lines of Code", "The number of lines.");
		addSizeMetric(schema, "sloc", "Source Lines of Code", "The number of lines with code.");
		addAssessmentMetric(schema, "lsl-method-assessment", "Method Length",
				"The lines of code in methods by the color of their length.");
		addAssessmentMetric(schema, "nesting-method-assessment", "Nesting Depth",
				"The lines of code in methods by the color of their nesting depth.");
		addAssessmentMetric(schema, "complexity-method-assessment", "Cyclomatic Complexity",
				"The lines of code in methods by the color of their cyclomatic complexity.");
	}

	/** Adds the red and yellow attributes of the thresholds parameter of a metric. */
	private static void addThresholds(Map<String, String> attributes, String metric, NumericThresholds thresholds) {
		attributes.put(metric + "-red", Integer.toString(thresholds.getRedThreshold()));
		attributes.put(metric + "-yellow", Integer.toString(thresholds.getYellowThreshold()));
	}

	/** Adds a numeric size metric read from the partition of its id, summed over directories. */
	private static void addSizeMetric(MetricSchemaProxy schema, String metricId, String name, String description) {
		schema.addMetric(metricId, schema.createMetricIndexSource(metricId), name, description,
				EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC);
	}

	/** Adds an assessment metric read from the partition of its id, united over directories. */
	private static void addAssessmentMetric(MetricSchemaProxy schema, String metricId, String name,
			String description) {
		schema.addMetric(metricId, schema.createMetricIndexSource(metricId), name, description,
				EMetricValueType.ASSESSMENT, EAggregation.UNION);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		registerGroup(template, new AnalysisGroupDescriptor("File Size", fileSizeFinding, sourceFileSizeFinding,
				getOptionForField("fileSizeThresholds"), getOptionForField("sourceFileSizeThresholds")));
		registerGroup(template, new AnalysisGroupDescriptor("Method Length", methodLengthFinding,
				getOptionForField("methodLengthThresholds")));
		registerGroup(template, new AnalysisGroupDescriptor("Nesting Depth", nestingDepthFinding,
				getOptionForField("nestingDepthThresholds")));
		registerGroup(template, new AnalysisGroupDescriptor("Cyclomatic Complexity", complexityFinding,
				getOptionForField("complexityThresholds")));
	}

	/** Registers an analysis group of the structure indicator. */
	private static void registerGroup(ConfigurationTemplate template, AnalysisGroupDescriptor group) {
		template.registerAnalysisGroup(group);
		template.getOrCreateQualityIndicatorTemplate(STRUCTURE_CATEGORY).addGroup(group);
	}
}
