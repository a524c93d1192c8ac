/*
 * Sets up a project for architecture analysis: configureProject creates the project indexes, then
 * the dependency, analysis and external-upload triggers, then the architecture metric triggers,
 * and finally adds two finding types to the findings schema under the conformance group. The one
 * exposed option, whether to include third-party dependencies, goes to the dependency synchronizer
 * as a block parameter and is also offered to users through the analysis group built in
 * registerQualityIndicators. The supported-language set is shared by both finding descriptors and
 * by the check that decides whether any quality indicator is registered.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureFindingsCleaner;
import com.melnevo.index.architecture.ArchitectureMetricsMappingIndexSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceContentSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceDependenciesSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceIndex;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadStateCleanupTrigger;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadPersister;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencySynchronizer;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.ProjectModuleIndexSynchronizer;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndexSynchronizer;
import org.solmerio.engine.index.dependencies.iec.StructuredTextVariableWriteIndex;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.architecture.metrics.ArchitectureMetricsIndexSynchronizer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Configuration for architecture analyses. */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {

	/** The id of the external architecture upload changes index. */
	public static final String EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX = "external-architecture-upload-changes";

	/** The id of the external architecture commit tree index. */
	public static final String EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX = "external-architecture-commit-tree";

	/** Group for architecture conformance analysis */
	public static final String ARCHITECTURE_CONFORMANCE_GROUP = "Architecture Conformance";

	/**
	 * Used by both finding descriptors and by registerQualityIndicators, which skips the
	 * conformance group unless the requested languages include at least one of these.
	 */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(
			ELanguage.JAVA,
			ELanguage.CS, ELanguage.ABAP, ELanguage.XML,
			ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.MAGIK, ELanguage.MATLAB, ELanguage.PHP, ELanguage.HANA_VIEW,
			ELanguage.IEC61131, ELanguage.PYTHON
	);

	/**
	 * Read in createTriggers and passed on as the text "true" or "false".
	 * registerQualityIndicators also looks it up by this field's name as a string, so that literal
	 * must match the field name.
	 */
	@AConfigExposed(name = "Include 3rd-party dependencies", description = "Whether to consider "
			+ "dependencies to 3rd-party code for which the content is not available in Melnevo. The extracted "
			+ "dependencies will always be type-based.")
	private boolean includeThirdPartyDependencies = false;

	/**
	 * The same descriptor instance feeds the findings schema entry, keyed by its name, and the
	 * analysis group, so both describe one finding definition.
	 */
	private final FindingDescriptor policyViolationFinding = new FindingDescriptor("Architecture violation",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES,
			EFindingEnablement.RED,
			"A violation of a dependency policy in the architecture definition.");
	private final FindingDescriptor unmatchedTypesFinding = new FindingDescriptor("Unmatched Types",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES,
			EFindingEnablement.YELLOW, "Types that could not be mapped to an architecture component");


	/**
	 * The constructor runs the exposure step, so it has already happened before configureProject
	 * or registerQualityIndicators is called on this instance.
	 */
	public ArchitectureAnalysisConfiguration() {
		autoExpose();
	}

	/**
	 * configures the project with the necessary indexes and triggers for the architecture analysis.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndexes(proxy);

		createTriggers(proxy);

		createArchitectureMetricTriggers(proxy);

		// Both findings are stored under the same group, each keyed by its own descriptor name.
		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, policyViolationFinding.getName(),
				policyViolationFinding);
		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, unmatchedTypesFinding.getName(),
				unmatchedTypesFinding);
	}

	/** Create indexes. */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Two dependency list indexes of the same class, told apart only by their names
		// "dependencies" and "inverse-dependencies".
		proxy.createProjectIndex(DependencyListIndex.class, "dependencies");
		proxy.createProjectIndex(DependencyListIndex.class, "inverse-dependencies");
		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);
		proxy.createProjectIndex(ArchitectureReferenceIndex.class);
		proxy.createProjectIndex(ProjectModuleIndex.class);
		// The external upload change index and the commit tree index use the public id constants,
		// so other code can open them by the same ids.
		proxy.createProjectIndex(RepositoryChangeIndex.class,
				EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX);
		proxy.createProjectIndex(CommitTreeIndex.class, EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(StructuredTextVariableWriteIndex.class);
	}

	/** Create triggers. */
	private void createTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Most triggers here are OUTPUT_ISOLATED; only the findings cleaner and the upload
		// persister are created as PARALLEL.
		proxy.createTrigger(new TriggerBuilder(TypeIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(ProjectModuleIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		// The builder is kept in a variable so the third-party block parameter can be added before
		// the trigger is created.
		TriggerBuilder dependencySynchronizer = new TriggerBuilder(DependencySynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// With the default field value, the parameter "third-party-dependencies.include" is set to
		// "false".
		dependencySynchronizer.addBlockParameter("third-party-dependencies.include",
				String.valueOf(includeThirdPartyDependencies));
		proxy.createTrigger(dependencySynchronizer);
		proxy.createTrigger(new TriggerBuilder(IndexBasedArchitectureAnalysis.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(ArchitectureFindingsCleaner.class,
				ETriggerConcurrency.PARALLEL));
		// MAX_DELTA_SIZE is set to 1 for this synchronizer and for the dependencies synchronizer
		// below, which caps the delta size these two triggers are scheduled with.
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceContentSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(
				ESchedulingParameter.MAX_DELTA_SIZE,
				String.valueOf(1)));
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceDependenciesSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(
				ESchedulingParameter.MAX_DELTA_SIZE,
				String.valueOf(1)));

		// cleanup in all states
		for (EAnalysisState state : EAnalysisState.values()) {
			// Registered once for every EAnalysisState value, so the upload state cleanup runs
			// after revision analysis whatever state the analysis ends in.
			proxy.addPostRevisionAnalysisTrigger(state, ArchitectureUploadStateCleanupTrigger.class);
		}
		createExternalArchitectureUploadTriggers(proxy);
	}

	/** Create triggers for the external architecture upload. */
	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The change retriever goes through the base class's periodic helper rather than
		// createTrigger, so it is set up as a periodic trigger, while the persister is a normal
		// parallel trigger.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(ExternalArchitectureUploadChangeRetriever.class));
		proxy.createTrigger(new TriggerBuilder(ExternalArchitectureUploadPersister.class,
				ETriggerConcurrency.PARALLEL));
	}

	/** Create triggers for architecture metrics */
	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricsMappingIndexSynchronizer.class,
						ETriggerConcurrency.PARALLEL));
		// The metrics index synchronizer has its input deltas merged (MERGE_INPUT_DELTAS is
		// "true"), while the mapping synchronizer above runs in parallel without that setting.
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricsIndexSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(
						ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// This configuration is registered before the language check, so it stays registered even
		// when no supported language is requested.
		template.registerConfiguration(this);
		// Example: if the languages are only ones outside SUPPORTED_LANGUAGES, the intersection is
		// empty and the method returns with no group or indicator. If the languages include JAVA,
		// registration goes on.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		// The group bundles both finding descriptors with the exposed third-party option, which is
		// found by its field name.
		AnalysisGroupDescriptor conformanceGroup = new AnalysisGroupDescriptor(ARCHITECTURE_CONFORMANCE_GROUP, policyViolationFinding,
				unmatchedTypesFinding, getOptionForField("includeThirdPartyDependencies"));
		template.registerAnalysisGroup(conformanceGroup);
		// The "Architecture" quality indicator holds only the conformance group that was just
		// registered.
		template.registerQualityIndicatorTemplate(new QualityIndicatorTemplate("Architecture", conformanceGroup));
	}

	@Override
	public boolean isCoreConfiguration() {
		// Always reports this as a core configuration.
		return true;
	}

}
