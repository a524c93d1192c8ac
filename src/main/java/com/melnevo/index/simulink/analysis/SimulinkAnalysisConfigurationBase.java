package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for configuration factories for Simulink analysis. Can be used to
 * simplify the implementation of configuration factories (but does not have to
 * be used).
 */
@SuppressWarnings("restriction")
public abstract class SimulinkAnalysisConfigurationBase extends
		AnalysisConfigurationBase {

	/**
	 * Returns the {@link ASimulinkMetricAnalysis} annotation for the given
	 * class. Useful to centralize assertion.
	 */
	protected static ASimulinkMetricAnalysis getMetricAnalysisAnnotation(
			Class<? extends SimulinkMetricAnalysisBase> clazz) {
		ASimulinkMetricAnalysis annotation = clazz
				.getAnnotation(ASimulinkMetricAnalysis.class);
		// Every listed analysis class must carry the annotation. Otherwise the assertion fails and
		// names the class.
		CCSMAssert.isNotNull(annotation, "Metric annotation missing for "
				+ clazz);
		return annotation;
	}

	/**
	 * Returns the {@link ASimulinkFindingAnalysis} annotation for the given
	 * class. Useful to centralize assertion.
	 */
	protected static ASimulinkFindingAnalysis getFindingAnalysisAnnotation(
			Class<? extends SimulinkFindingAnalysisBase> clazz) {
		ASimulinkFindingAnalysis annotation = clazz
				.getAnnotation(ASimulinkFindingAnalysis.class);
		CCSMAssert.isNotNull(annotation, "Finding annotation missing for "
				+ clazz);
		return annotation;
	}

	/**
	 * Stores the descriptors for the metrics we support. The first element is
	 * the analysis class and the second the corresponding descriptor.
	 */
	protected final PairList<Class<? extends SimulinkMetricAnalysisBase>, MetricDescriptor> metricAnalyses = new PairList<>();

	/**
	 * Stores the descriptors for the findings we support. The first element is
	 * the analysis class and the second the corresponding descriptor.
	 */
	protected final PairList<Class<? extends SimulinkFindingAnalysisBase>, FindingDescriptor> findingAnalyses = new PairList<>();

	/** Creates the descriptors for the given metric classes. */
	protected void createMetricDescriptors(
			Class<? extends SimulinkMetricAnalysisBase>[] availableMetrics) {
		for (Class<? extends SimulinkMetricAnalysisBase> metricClass : availableMetrics) {
			ASimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricClass);
			MetricDescriptor descriptor = new MetricDescriptor(
					annotation.name(), annotation.description());
			addMetricDescriptor(descriptor);
			// The class and its descriptor share an index i, which later loops rely on through
			// getFirst(i) and getSecond(i).
			metricAnalyses.add(metricClass, descriptor);
		}
	}

	/** Creates the descriptors for the given finding classes. */
	protected void createFindingDescriptors(
			Class<? extends SimulinkFindingAnalysisBase>[] availableFindings) {
		for (Class<? extends SimulinkFindingAnalysisBase> findingClass : availableFindings) {
			ASimulinkFindingAnalysis annotation = getFindingAnalysisAnnotation(findingClass);
			FindingDescriptor descriptor = new FindingDescriptor(
					annotation.name(), EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.SIMULINK), annotation.enablement(),
					annotation.description());

			PairList<String, String> descriptions = getFindingPropertyDescriptions(findingClass);
			for (int i = 0; i < descriptions.size(); i++) {
				descriptor.setPropertyDescription(descriptions.getFirst(i), descriptions.getSecond(i));
			}

			addFindingDescriptor(descriptor);
			findingAnalyses.add(findingClass, descriptor);
		}
	}

	/** Returns the descriptions of the properties of the findings of the class: every finding has its value. */
	protected PairList<String, String> getFindingPropertyDescriptions(
			Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		PairList<String, String> descriptions = new PairList<>();
		descriptions.add("Value", "The actual value of the metric.");
		return descriptions;
	}

	/**
	 * Configures all metrics which are marked as enabled.
	 */
	protected void configureMetrics(ProjectCreationProxy proxy,
			TriggerBuilder trigger) throws ProjectConfigurationException {
		for (int i = 0; i < metricAnalyses.size(); i++) {
			// A disabled metric gets neither a trigger parameter nor a metric schema entry.
			if (metricAnalyses.getSecond(i).isMetricEnabled()) {
				trigger.addBlockParameter("metric.class", metricAnalyses
						.getFirst(i).getName());

				ASimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricAnalyses
						.getFirst(i));

				MetricSchemaProxy metricSchema = proxy.getCodeMetricSchema();
				// The index source and the schema entry share the annotation's internal name, so
				// that name must be unique across metrics.
				IMetricSource metricSource = metricSchema
						.createMetricIndexSource(annotation.internalName());
				metricSchema.addMetric(annotation.internalName(),
						metricSource, annotation.name(),
						annotation.description(), annotation.valueType(),
						annotation.aggregation(),
						annotation.metricProperties());
			}
		}
	}

	/**
	 * Configures all findings which are marked as enabled.
	 */
	protected void configureFindings(ProjectCreationProxy proxy,
			TriggerBuilder trigger, String findingIndexPartition) {
		for (int i = 0; i < findingAnalyses.size(); i++) {
			// Any enablement other than OFF counts as enabled, so such findings get both a trigger
			// parameter and a schema entry.
			if (findingAnalyses.getSecond(i).getEnablement() != EFindingEnablement.OFF) {
				trigger.addBlockParameter("finding.class", findingAnalyses
						.getFirst(i).getName());

				// The descriptor name doubles as the key of the entry within the partition.
				proxy.addFindingsSchemaEntry(findingIndexPartition,
						findingAnalyses.getSecond(i).getName(),
						findingAnalyses.getSecond(i));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// We first create a list of all metric and finding groups together with
		// their respective quality indicators...
		PairList<AnalysisGroupDescriptor, String> groups = new PairList<>();
		// Metrics are grouped before findings. Because groups are matched by name, a finding group
		// whose name equals a metric's name joins that metric's group and keeps the metric's
		// quality indicator.
		addMetricsToAnalysisGroups(groups);
		addFindingsToAnalysisGroups(groups);

		// Then we register those groups and while doing so also register the
		// respective quality indicators, if not already done
		for (int i = 0; i < groups.size(); ++i) {
			AnalysisGroupDescriptor group = groups.getFirst(i);
			String qualityIndicator = groups.getSecond(i);
			template.registerAnalysisGroup(group);
			template.getOrCreateQualityIndicatorTemplate(qualityIndicator)
					.addGroup(group);
		}
	}

	/**
	 * Adds the metrics to the respective analysis groups. It is automatically
	 * created as necessary.
	 */
	private void addMetricsToAnalysisGroups(
			PairList<AnalysisGroupDescriptor, String> groups) {
		for (int i = 0; i < metricAnalyses.size(); i++) {
			ASimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricAnalyses
					.getFirst(i));

			// Each metric gets a group named after its own descriptor, so metrics share a group
			// only if their names collide.
			AnalysisGroupDescriptor metricsGroup = getOrCreateAnalysisGroup(
					groups, metricAnalyses.getSecond(i).getName(),
					annotation.qualityIndicator());
			metricsGroup.add(metricAnalyses.getSecond(i));
		}
	}

	/**
	 * Adds the findings to the respective analysis groups. If no group exists
	 * for a finding, a new group is created.
	 */
	protected void addFindingsToAnalysisGroups(
			PairList<AnalysisGroupDescriptor, String> groups) {
		for (int i = 0; i < findingAnalyses.size(); i++) {
			ASimulinkFindingAnalysis annotation = getFindingAnalysisAnnotation(findingAnalyses
					.getFirst(i));
			AnalysisGroupDescriptor group = getOrCreateAnalysisGroup(groups,
					annotation.group(), annotation.qualityIndicator());
			// Add the finding as it is
			group.add(findingAnalyses.getSecond(i));

			// Threshold options are looked up by field name. These strings must match the field
			// names in SimulinkAnalysisConfiguration, and a rename there is not caught by the
			// compiler.
			if (findingAnalyses.getFirst(i) == NestingDepthFinding.class) {
				// Add the threshold option belonging to this finding
				group.add(getOptionForField("nestingDepthThresholds"));
			} else if (findingAnalyses.getFirst(i) == LibraryLinkCountFinding.class) {
				group.add(getOptionForField("libraryLinksThresholds"));
			} else if (findingAnalyses.getFirst(i) == LoopCountFinding.class) {
				group.add(getOptionForField("loopThresholds"));
			} else if (findingAnalyses.getFirst(i) == SFunctionCountFinding.class) {
				group.add(getOptionForField("sFunctionThresholds"));
			} else if (findingAnalyses.getFirst(i) == SubsystemCountFinding.class) {
				group.add(getOptionForField("subsystemThresholds"));
			}
		}
	}

	/**
	 * Retrieves the analysis group with the given name. If it does not yet
	 * exist, it is created and added to the given pair list.
	 */
	protected AnalysisGroupDescriptor getOrCreateAnalysisGroup(
			PairList<AnalysisGroupDescriptor, String> groups, String groupName,
			String qualityIndicatorName) {
		for (int i = 0; i < groups.size(); i++) {
			if (groups.getFirst(i).getName().equals(groupName)) {
				return groups.getFirst(i);
			}
		}

		// The group starts empty. Only the first caller's quality indicator is stored, and later
		// callers asking for the same name get this group with their indicator ignored.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(groupName,
				new ConfigurationItemBase[0]);
		groups.add(group, qualityIndicatorName);
		return group;
	}

}
