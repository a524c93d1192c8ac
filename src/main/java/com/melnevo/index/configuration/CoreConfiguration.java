/*
 * Registers the core indexes and triggers of a project with a ProjectCreationProxy, grouped by
 * feature into private helpers that configureProject calls one after another. Three boolean
 * fields, exposed as expert options, gate some of this work, while the indexes those features use
 * are created regardless. Several features repeat one pattern: a staging index, a named
 * CommitTreeIndex, a periodic retriever trigger built through ExternalUploadChangeRetrieverBase,
 * and a parallel persister trigger. registerQualityIndicators publishes the same fields as global
 * options, adding the Simulink ones only when the project's languages include SIMULINK.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.blacklisting.FindingBlacklistChangePersister;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeIndexSynchronizer;
import com.melnevo.index.code_change.MatchRegionCloneIndex;
import com.melnevo.index.code_change.TemporaryCodeChangeSynchronizerDataIndex;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.external.update.ExternalAnalysisResultsUpdater;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.models.rhapsody.RhapsodyContentSynchronizer;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.parse_log.ParseLogSynchronizer;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadPersister;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.AnalysisReportPersister;
import com.melnevo.index.report.AnalysisReportSorter;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.index.report.ReportResultByCodePathIndex;
import com.melnevo.index.repository.tfs.UniformPathCasingIndex;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.SearchAutocompletionIndex;
import com.melnevo.index.search.store.CodeSearchIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeFindingsSynchronizer;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndex;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndexSynchronizer;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.dependencies.MethodToTypeMappingIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/** Configuration for the core Melnevo functionality */
@SuppressWarnings("deprecation")
public class CoreConfiguration extends AnalysisConfigurationBase {

	/**
	 * Defaults to true and is read only in configureCodeSearch. Turning it off skips only the
	 * CodeSearchSynchronizer trigger; the code-search and search-autocompletion indexes are still
	 * created.
	 */
	@AConfigExposed(name = "Enable search", description = "Enables search in source code, commits and issues.",
			visibility = EConfigVisibility.EXPERT)
	private boolean searchEnabled = true;

	/**
	 * Defaults to true. When false, configureSimulinkSupport returns right after creating the
	 * model-info index, so no Simulink trigger is registered and simulinkTracingEnabled has no
	 * effect.
	 */
	@AConfigExposed(name = "Enable Simulink support", description = "Enables support for Simulink and Stateflow.",
			visibility = EConfigVisibility.EXPERT)
	private boolean simulinkSupportEnabled = true;

	/**
	 * Defaults to false and takes effect only when simulinkSupportEnabled is also true, because
	 * its check sits after the early return in configureSimulinkSupport.
	 */
	@AConfigExposed(name = "Enable Simulink tracing", description = "Enables support for tracing from generated code " +
			"to simulink models.", visibility = EConfigVisibility.EXPERT)
	private boolean simulinkTracingEnabled = false;

	/** Constructor */
	public CoreConfiguration() {
		// registerQualityIndicators later fetches options through getOptionForField using these
		// fields' names as string literals, so renaming a field requires changing those strings as
		// well.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// No helper catches ProjectConfigurationException, so a failure in any one of them stops
		// every registration that comes after it.
		configureDependencySupport(proxy);
		configureFindingSupport(proxy);
		configureCodeChangeSupport(proxy);
		configureCodeSearch(proxy);
		configureParseErrorLog(proxy);
		configureExternalAnalysisSupport(proxy);
		configureAnalysisReportSupport(proxy);
		configureCoreIndexes(proxy);
		configureAdditionalInputFormats(proxy);

		// This helper, like configureCodeSearch, is an instance method because it reads the option
		// fields; the other helpers are static.
		configureSimulinkSupport(proxy);
		// NotificationTrigger is the only trigger registered as a post-revision trigger, and only
		// for the LIVE_ANALYSIS state, rather than through createTrigger.
		proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, NotificationTrigger.class);
		configurePreCommitSupport(proxy);
	}

	/** The staged pre-commit uploads are read into their own commit tree and persisted on their branches. */
	private static void configurePreCommitSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The index name comes from the class's INDEX_NAME constant, so any code that refers to
		// that constant resolves to this index.
		proxy.createIndex(PreCommitUploadStagingIndex.INDEX_NAME, PreCommitUploadStagingIndex.class,
				new EStorageOption[] { EStorageOption.BRANCHED, EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK });
		// A commit tree with no storage options. Its literal name keeps it apart from the
		// external-analysis and blacklist commit trees, so several CommitTreeIndex instances can
		// coexist under distinct names.
		proxy.createIndex("precommit-commit-tree", CommitTreeIndex.class, new EStorageOption[0]);
		// The retriever trigger is built by the shared static helper instead of
		// proxy.createTrigger, and its builder carries no concurrency argument.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(PreCommitUploadChangeRetriever.class));
		proxy.createTrigger(new TriggerBuilder(PreCommitUploadPersister.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Both dependency indexes use the same BRANCHED and COMPRESSED options.
	 */
	private static void configureDependencySupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createIndex("types", TypeIndex.class,
				new EStorageOption[] { EStorageOption.BRANCHED, EStorageOption.COMPRESSED });

		proxy.createIndex("method-to-type-map", MethodToTypeMappingIndex.class,
				new EStorageOption[] { EStorageOption.BRANCHED, EStorageOption.COMPRESSED });
	}

	/**
	 * Most indexes here are COMPRESSED. BACKUP appears on issue-metrics, tasks, baselines,
	 * finding-blacklist, project-options and external-architecture-uploads.
	 */
	private static void configureCoreIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createIndex("line-coverage", LineCoverageIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.BRANCHED });

		proxy.createIndex("issues", IssueIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK });

		proxy.createIndex("issue-history", IssueHistoryIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED });

		proxy.createIndex("issue-metrics", IssueMetricIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK });

		proxy.createIndex("path-casing", UniformPathCasingIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK });

		proxy.createIndex("tasks", TaskIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP });

		// Baselines and the finding blacklist are the only indexes in this group stored without
		// COMPRESSED.
		proxy.createIndex("baselines", BaselineIndex.class,
				new EStorageOption[] { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK });

		proxy.createIndex("finding-blacklist", FindingBlacklistIndex.class,
				new EStorageOption[] { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK });

		proxy.createIndex("project-options", ProjectOptionIndex.class, new EStorageOption[] {
				EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP });

		proxy.createIndex("commit-alerts", CommitAlertIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED });

		// The three architecture indexes are BRANCHED. Only the upload index also carries BACKUP
		// and NO_ROLLBACK.
		proxy.createIndex("metric-to-arch-mapping", MetricsToArchitectureMetricsMappingIndex.class,
				new EStorageOption[] { EStorageOption.BRANCHED, EStorageOption.COMPRESSED });
		proxy.createIndex("external-architecture-uploads", ExternalArchitectureUploadIndex.class,
				new EStorageOption[] { EStorageOption.BRANCHED, EStorageOption.BACKUP, EStorageOption.COMPRESSED,
						EStorageOption.NO_ROLLBACK });
		proxy.createIndex("architecture-upload-state", ArchitectureUploadAnalysisStateIndex.class,
				new EStorageOption[] { EStorageOption.BRANCHED, EStorageOption.COMPRESSED });
	}

	private static void configureParseErrorLog(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The parse log is created here together with its synchronizer, independent of any option.
		proxy.createIndex("parse-log", ParseLogIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK });

		// The synchronizer runs with PARALLEL concurrency.
		proxy.createTrigger(new TriggerBuilder(ParseLogSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * An instance method, because it reads searchEnabled.
	 */
	private void configureCodeSearch(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createIndex("code-search", CodeSearchIndex.class,
				new EStorageOption[] { EStorageOption.NO_ROLLBACK });

		proxy.createIndex("search-autocompletion", SearchAutocompletionIndex.class,
				new EStorageOption[] { EStorageOption.NO_ROLLBACK });

		// Only the trigger depends on the option. The two indexes above exist either way, so
		// switching search back on needs no new index.
		if (searchEnabled) {
			// The synchronizer is OUTPUT_ISOLATED and marked EXPENSIVE, the same cost that the
			// findings tracker carries.
			proxy.createTrigger(new TriggerBuilder(CodeSearchSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
					.setCost(ETriggerCost.EXPENSIVE));
		}
	}

	private static void configureFindingSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The two tracked-findings indexes are BRANCHED and COMPRESSED; the churn indexes below
		// are not branched.
		proxy.createIndex("tracked-findings", TrackedFindingsIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.BRANCHED });

		proxy.createIndex("tracked-findings-by-id", TrackedFindingsByIdIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.BRANCHED });

		proxy.createIndex("finding-churn-list", FindingChurnListIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED });

		// An empty options array means the index is created with no storage option at all.
		proxy.createIndex("finding-churn-count", FindingChurnCountIndex.class,
				new EStorageOption[0]);

		// The tracker is named by a class name string rather than a class literal. It merges input
		// deltas, and that parameter value is passed as the string "true".
		proxy.createTrigger(
				new TriggerBuilder("com.melnevo.index.tracking.IndexBasedFindingsTracker",
						ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true))
						.setCost(ETriggerCost.EXPENSIVE));

		// Blacklist changes are staged by the service, read into their own commit tree and applied to the blacklist.
		proxy.createIndex(FindingBlacklistStagingIndex.INDEX_NAME, FindingBlacklistStagingIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK,
						EStorageOption.BACKUP });
		// The commit tree name comes from a constant on the retriever class, which ties this index
		// to that retriever.
		proxy.createIndex(FindingBlacklistChangeRetriever.COMMIT_TREE_INDEX_NAME, CommitTreeIndex.class,
				new EStorageOption[0]);
		// Same periodic-retriever setup as the pre-commit and external-analysis uploads.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(FindingBlacklistChangeRetriever.class));
		// The persister that applies the retrieved blacklist changes runs with PARALLEL
		// concurrency.
		proxy.createTrigger(new TriggerBuilder(FindingBlacklistChangePersister.class, ETriggerConcurrency.PARALLEL));
	}

	private static void configureCodeChangeSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Groups the code-change, synchronizer scratch data, match-region clone and
		// tga-method-info indexes; only the first and last are BRANCHED.
		proxy.createIndex("code-change", CodeChangeIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.BRANCHED });

		proxy.createIndex("temporary-synchronizer-data", TemporaryCodeChangeSynchronizerDataIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED });

		proxy.createIndex("match-region-clones", MatchRegionCloneIndex.class,
				new EStorageOption[0]);

		proxy.createIndex("tga-method-info", MethodInfoIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.BRANCHED });

		// A single OUTPUT_ISOLATED synchronizer is registered for this group.
		proxy.createTrigger(new TriggerBuilder(CodeChangeIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	private static void configureExternalAnalysisSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The session and partition indexes are not BRANCHED, whereas the result index is BRANCHED
		// and also keeps BACKUP.
		proxy.createIndex("external-analysis-session", ExternalAnalysisImportSessionIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK });

		proxy.createIndex("external-analysis-results", ExternalAnalysisResultIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK,
						EStorageOption.BACKUP });

		proxy.createIndex("external-analysis-partitions", ExternalAnalysisPartitionIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK });

		// The only index in this group with BRANCHED as its sole storage option.
		proxy.createIndex("external-results-partition-last-update",
				ExternalResultsPartitionLastUpdateIndex.class,
				new EStorageOption[] { EStorageOption.BRANCHED });

		// The third separately named CommitTreeIndex, here for external analysis uploads.
		proxy.createIndex("external-analysis-commit-tree", CommitTreeIndex.class,
				new EStorageOption[0]);

		// The retriever is named by a fully qualified class-name string, so a rename of that class
		// is not caught at compile time.
		ExternalUploadChangeRetrieverBase
				.createPeriodicTrigger(proxy,
						new TriggerBuilder("com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever"));

		// The persister and the updater below both run with PARALLEL concurrency.
		proxy.createTrigger(
				new TriggerBuilder(ExternalAnalysisResultsPersister.class,
						ETriggerConcurrency.PARALLEL));

		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsUpdater.class,
				ETriggerConcurrency.PARALLEL));
	}

	/**
	 * The reports that the connectors' report mapping stores from the repositories are parsed,
	 * sorted by code path and persisted to the findings, coverage and issue indexes.
	 */
	private static void configureAnalysisReportSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// These three are registered with createProjectIndex, which takes only the class, with no
		// explicit name or storage options, unlike the createIndex calls elsewhere.
		proxy.createProjectIndex(ReportContentIndex.class);
		proxy.createProjectIndex(ParsedReportIndex.class);
		proxy.createProjectIndex(ReportResultByCodePathIndex.class);

		// The integrator and persister are PARALLEL, while the sorter in between is
		// OUTPUT_ISOLATED.
		proxy.createTrigger(new TriggerBuilder(AnalysisReportIntegrator.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(AnalysisReportSorter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(AnalysisReportPersister.class, ETriggerConcurrency.PARALLEL));
	}

	private static void configureAdditionalInputFormats(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Rhapsody content is the only additional input format registered here, with PARALLEL
		// concurrency.
		proxy.createTrigger(new TriggerBuilder(RhapsodyContentSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
	}

	private void configureSimulinkSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Created before the option check, so the model-info index exists even when Simulink
		// support is disabled.
		proxy.createIndex("simulink-model-info", SimulinkModelInfoIndex.class,
				new EStorageOption[] { EStorageOption.COMPRESSED, EStorageOption.BRANCHED });

		// Everything below depends on Simulink support, including the tracing block.
		if (!simulinkSupportEnabled) {
			return;
		}

		// The file synchronizer runs with PARALLEL concurrency; the two tracing synchronizers
		// below are OUTPUT_ISOLATED.
		proxy.createTrigger(new TriggerBuilder(SimulinkFileSynchronizer.class,
				ETriggerConcurrency.PARALLEL));

		// The tracelink abbreviation index is created only together with the two triggers in this
		// block.
		if (simulinkTracingEnabled) {
			proxy.createIndex("simulink-tracelink-abbr", TracelinkAbbreviationIndex.class,
					new EStorageOption[] { EStorageOption.BRANCHED });

			proxy.createTrigger(new TriggerBuilder(TracelinkAbbreviationIndexSynchronizer.class,
					ETriggerConcurrency.OUTPUT_ISOLATED));

			proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeFindingsSynchronizer.class,
					ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// Marks this configuration as core.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// The engine-level configuration shares this class's simple name, so it is referenced by
		// its fully qualified name.
		return Arrays.asList(org.solmerio.engine.index.configuration.analyses.CoreConfiguration.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// The configuration itself is registered before any of its options.
		template.registerConfiguration(this);
		// The search option is registered for every language set.
		template.registerGlobalOption(getOptionForField(
				"searchEnabled"));

		// For example, a language set of {JAVA} exposes only the search option, while a set that
		// contains SIMULINK also exposes both Simulink options.
		if (languages.contains(ELanguage.SIMULINK)) {
			template.registerGlobalOption(getOptionForField(
					"simulinkSupportEnabled"));
			template.registerGlobalOption(getOptionForField(
					"simulinkTracingEnabled"));
		}
	}

}
