/*
 * Sets up the Python comment completeness check in two steps: configureProject adds a parallel
 * trigger for CommentAnalysis with its block parameters and enters the finding into the findings
 * schema, and registerQualityIndicators puts the same finding into an analysis group under the
 * code anomalies indicator. The entity selector is the one setting users can change, and it is
 * read when the trigger is built.
 */
package com.melnevo.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.comments.CommentAnalysis;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the comment completeness analysis for Python: which entities must have a doc comment. */
public class PythonCommentAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Finding for entities without the required comment. */
	private final FindingDescriptor commentCompletenessFinding = new FindingDescriptor("Python Comment completeness",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.PYTHON), EFindingEnablement.YELLOW,
			"Public classes and functions should have a doc comment.");

	/** Selector of the entities that must be commented. */
	@AConfigExposed(name = "Commented entities", description = "Selector expression of the entities that must have a doc comment.")
	private String entitySelector = "public & (type | method)";

	/** Constructor. */
	public PythonCommentAnalysisConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(CommentAnalysis.class, ETriggerConcurrency.PARALLEL);
		// The "true" is passed as a string because block parameters take string values.
		trigger.addBlockParameter("comment-completeness-analysis", "enabled", Boolean.toString(true));
		// Holds a single pair: the selector, and "true" for whether matching entities need a doc
		// comment. With the default this is ("public & (type | method)", "true").
		PairList<String, String> completeness = new PairList<>();
		completeness.add(entitySelector, Boolean.toString(true));
		// The two keys name the selector column and the doc-comment column of the paired
		// parameter.
		trigger.addPairListBlockParameter("comment-completeness.selector", "comment-completeness.doc-comment",
				completeness);
		trigger.addBlockParameter("comment-inside", "allow", Boolean.toString(true));
		proxy.createTrigger(trigger);
		// The finding goes under the "Documentation" category, with the same name as its
		// descriptor.
		proxy.addFindingsSchemaEntry("Documentation", "Python Comment completeness", commentCompletenessFinding);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The group reuses the finding's name and holds only this one finding.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor("Python Comment completeness",
				commentCompletenessFinding);
		template.registerAnalysisGroup(group);
		// Gets the template's code anomalies indicator, creating it if needed, and adds the group
		// to it.
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}
}
