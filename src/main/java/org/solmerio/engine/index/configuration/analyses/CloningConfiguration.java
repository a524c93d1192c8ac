package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.code_clones.CloneChunkIndexSynchronizer;
import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.code_clones.CloneClassSynchronizer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;

/**
 * Configures the clone detection of every project: the chunk indexes (by path and by hash), the
 * block that fills the chunk index by path from the content, which the product may set, the
 * inverter that fills the chunk index by hash from it, which the clones of an element are read from,
 * and the {@link CloneClassSynchronizer} that stores the clone classes, the clone findings (group
 * "Clones" of the quality indicator "Redundancy") and the units from which the clone coverage is computed.
 */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/** The block that fills the chunk index by path from the content. */
	private static String cloneIndexSynchronizerBlock = CloneChunkIndexSynchronizer.class.getName();

	/** Finding for clones. */
	private final FindingDescriptor cloneFinding = new FindingDescriptor(CloneClassSynchronizer.FINDING_GROUP,
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Duplicated code has to be changed at each of its places.");

	/** Constructor. */
	public CloningConfiguration() {
		autoExpose();
	}

	/** Sets the block that fills the chunk index by path from the content. */
	public static void setCloneIndexSynchronizerBlock(String block) {
		cloneIndexSynchronizerBlock = block;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createTrigger(new TriggerBuilder(cloneIndexSynchronizerBlock, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(CloneChunkIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createProjectIndex(CloneClassIndex.class);
		proxy.createTrigger(new TriggerBuilder(CloneClassSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.addFindingsSchemaEntry(CloneClassSynchronizer.FINDING_CATEGORY, CloneClassSynchronizer.FINDING_GROUP,
				cloneFinding);
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		for (String metric : new String[] { CloneClassSynchronizer.CLONED_UNITS_METRIC,
				CloneClassSynchronizer.UNITS_METRIC }) {
			schema.addMetric(metric, schema.createMetricIndexSource(metric), metric, "", EMetricValueType.NUMERIC,
					EAggregation.SUM, EMetricProperty.HIDDEN);
		}
		schema.addMetric("clone-coverage", schema.createDivisionMetricSource(CloneClassSynchronizer.CLONED_UNITS_METRIC,
				CloneClassSynchronizer.UNITS_METRIC, 0), "Clone Coverage", "The fraction of the code that is cloned.",
				EMetricValueType.NUMERIC, null, EMetricProperty.RATIO_METRIC);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(CloneClassSynchronizer.FINDING_GROUP, cloneFinding);
		template.registerAnalysisGroup(group);
		template.getOrCreateQualityIndicatorTemplate(CloneClassSynchronizer.FINDING_CATEGORY).addGroup(group);
	}

	/** The clone indexes are kept for every project. */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
