/*
 * Registers the base project indexes and triggers with a project-creation proxy, and defines three
 * process metrics in the process metric schema. configureProject is the single entry point and
 * calls private static helpers in a fixed sequence. Each helper calls createIndex (a name, an
 * index type and storage options) or createTrigger (a TriggerBuilder) on the proxy it is given.
 * The class holds no fields, so the helpers share nothing but that proxy. It also reports itself
 * as the core configuration and registers itself on a template whatever languages or tools are
 * passed.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.repository.DirectoryTimestampsIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingSynchronizer;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndexSynchronizer;
import org.solmerio.engine.index.repository.TimestampCorrectionIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndexUpdater;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.PathLookupUpdater;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.HiddenMetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureContainerIndexSynchronizer;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * This configuration defines the base project indexes, triggers and the
 * process metric schema.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/** Constructor, which exposes this configuration. */
	public CoreConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// The sequence is fixed: repository, resource, system and metric indexes first, then the
		// general triggers, then process artifact indexes with their triggers, the process metric
		// schema, and last the task-mapping trigger. An exception thrown by any helper propagates
		// and skips every later step.
		configureRepositoryIndexes(proxy);
		configureResourceIndexes(proxy);
		configureSystemIndexes(proxy);
		configureMetricIndexes(proxy);
		configureTriggers(proxy);
		configureProcessArtifactSupport(proxy);
		// Only the schema object from getProcessMetricSchema is passed, so this step can add
		// metrics but cannot create indexes or triggers.
		configureProcessMetrics(proxy.getProcessMetricSchema());
		configureTimestampTaskMapping(proxy);
	}

	/** Configure all indexes related to artifacts managed in the repository */
	private static void configureRepositoryIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Repository indexes use NO_ROLLBACK or COMMIT_ISOLATED; directory-timestamps is the only
		// one here stored as BRANCHED.
		proxy.createIndex("timestamp-corrections",
				TimestampCorrectionIndex.class, EStorageOption.NO_ROLLBACK);
		proxy.createIndex("project-repositorychanges",
				ProjectRepositoryChangeIndex.class, EStorageOption.COMMIT_ISOLATED);
		// This name comes from the index class's NAME constant rather than a literal, so the
		// registered name stays tied to CommitDescriptorIndex.
		proxy.createIndex(CommitDescriptorIndex.NAME, CommitDescriptorIndex.class,
				EStorageOption.COMMIT_ISOLATED);
		proxy.createIndex("repository-log",
				RepositoryLogIndex.class,
				EStorageOption.COMMIT_ISOLATED);
		proxy.createIndex("repository-log-file",
				RepositoryLogFileIndex.class, EStorageOption.COMMIT_ISOLATED);
		proxy.createIndex("directory-timestamps",
				DirectoryTimestampsIndex.class, EStorageOption.BRANCHED);
		proxy.createIndex("repository-commit-by-issue",
				RepositoryCommitIssueMappingIndex.class,
				EStorageOption.NO_ROLLBACK);
		proxy.createIndex("repository-commit-by-task",
				RepositoryCommitTaskMappingIndex.class,
				EStorageOption.NO_ROLLBACK);
		proxy.createIndex("revisions",
				RepositoryRevisionIndex.class,
				EStorageOption.NO_ROLLBACK);
		proxy.createIndex("repository-to-trigger-mapping",
				RepositoryToTriggerMappingIndex.class,
				EStorageOption.NO_ROLLBACK);

	}

	/** Configure all indexes related to managed resources */
	private static void configureResourceIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Every index in this method is BRANCHED, and all except ext-resource-type are also
		// COMPRESSED.
		proxy.createIndex("basic-token-elements", BasicTokenElementIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);

		proxy.createIndex("content", TokenElementIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("binary-content", BinaryElementIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("dir", ContainerIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("ext-resource-type",
				ExtendedResourceTypeIndex.class, EStorageOption.BRANCHED);
	}

	/** Configure all indexes related to the analysis system state */
	private static void configureSystemIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createIndex("elementhistory", ElementHistoryIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("paths-by-name", PathByNameIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		// Same two options as its neighbours, listed in the other order.
		proxy.createIndex("path-lookup", PathLookupIndex.class,
				EStorageOption.BRANCHED, EStorageOption.COMPRESSED);

		proxy.createIndex("findings", FindingsIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);

		proxy.createIndex("derived-findings", DerivedFindingsIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);

		// The findings schema is COMPRESSED only, not BRANCHED, unlike the findings indexes above
		// it.
		proxy.createIndex("findings-schema", FindingsSchemaIndex.class,
				EStorageOption.COMPRESSED);

		// analysis-progress gets no storage options at all, the only index in this method without
		// any.
		proxy.createIndex("analysis-progress", AnalysisProgressIndex.class);

	}

	/** Configure all metric related indexes */
	private static void configureMetricIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createIndex("metrics", MetricsIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		// The schema index is HISTORIZED instead of BRANCHED, the same pattern
		// process-metric-schema follows later.
		proxy.createIndex("metric-schema", MetricSchemaIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.HISTORIZED);
		// architecture-metrics reuses MetricsIndex with the same options as metrics; the two are
		// registered under different names.
		proxy.createIndex("architecture-metrics", MetricsIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("metrics-dir", MetricDirectoryIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("hidden-metrics-dir",
				HiddenMetricDirectoryIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("metric-trend", MetricTrendIndex.class);
	}

	/** Configure all triggers */
	private static void configureTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// This synchronizer runs PARALLEL with no cost set, while most triggers below are marked
		// CHEAP.
		proxy.createTrigger(new TriggerBuilder(ContentIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
						.setCost(ETriggerCost.CHEAP));
		createCheapCollectingTrigger(proxy,
				ArchitectureContainerIndexSynchronizer.class.getName());
		createCheapCollectingTrigger(proxy,
				MetricDirectoryIndexSynchronizer.class.getName());

		// This trigger and the ElementHistoryUpdater one are given as fully qualified class-name
		// strings, so renaming those classes is not caught by the compiler and requires editing
		// these literals.
		createCheapCollectingTrigger(proxy,
				"org.solmerio.engine.index.metrics.ArchitectureMetricsDirectoryIndexSynchronizer");

		proxy.createTrigger(new TriggerBuilder(
				PathByNameIndexUpdater.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(
						ETriggerCost.CHEAP));

		proxy.createTrigger(
				new TriggerBuilder(
						"org.solmerio.engine.index.repository.history.ElementHistoryUpdater",
						ETriggerConcurrency.OUTPUT_ISOLATED));

		proxy.createTrigger(new TriggerBuilder(
				RepositoryRevisionIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP));

		proxy.createTrigger(new TriggerBuilder(PathLookupUpdater.class,
				ETriggerConcurrency.PARALLEL)
						.setCost(ETriggerCost.CHEAP));

	}

	/**
	 * Creates an isolated, potentially merging, cheap trigger with a given name.
	 */
	private static void createCheapCollectingTrigger(
			ProjectCreationProxy proxy, String blockName)
					throws ProjectConfigurationException {
		// Example: for the MetricDirectoryIndexSynchronizer class name this builds an
		// OUTPUT_ISOLATED trigger, sets MERGE_INPUT_DELTAS to "true" and cost CHEAP, and only then
		// hands the builder to createTrigger.
		TriggerBuilder trigger = new TriggerBuilder(blockName,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Boolean.toString(true) yields the string "true", since scheduling parameters take string
		// values.
		trigger.setSchedulingParameter(
				ESchedulingParameter.MERGE_INPUT_DELTAS,
				Boolean.toString(true));
		trigger.setCost(ETriggerCost.CHEAP);
		proxy.createTrigger(trigger);
	}

	/** Configures all process artifact related aspects */
	private static void configureProcessArtifactSupport(
			ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Process indexes use type constants from ProcessArtifactIndexes instead of class literals
		// and mirror the metric indexes: BRANCHED data, a HISTORIZED schema and a trend index with
		// no options.
		proxy.createIndex("process-artifacts",
				ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("process-dir",
				ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("process-metrics",
				ProcessArtifactIndexes.PROCESS_METRICS_INDEX_TYPE,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("process-metric-schema",
				ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
				EStorageOption.COMPRESSED, EStorageOption.HISTORIZED);
		proxy.createIndex("process-metrics-dir",
				ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
				EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		proxy.createIndex("process-metric-trend",
				ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE);

		// Process triggers are named by string, so these literals must track any rename of the
		// synchronizer classes.
		proxy.createTrigger(new TriggerBuilder(
				"org.solmerio.engine.index.process.ProcessDirSynchronizer",
				ETriggerConcurrency.OUTPUT_ISOLATED)
						.setCost(ETriggerCost.CHEAP));

		createCheapCollectingTrigger(proxy,
				"org.solmerio.engine.index.process.ProcessMetricsDirectoryIndexSynchronizer");
	}

	/** Configure the mapping from timestamp to tasks */
	private static void configureTimestampTaskMapping(
			ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This step creates only a trigger; the repository-commit-by-task index it works alongside
		// is created earlier in configureRepositoryIndexes.
		proxy.createTrigger(
				new TriggerBuilder(RepositoryCommitTaskMappingSynchronizer.class,
						ETriggerConcurrency.PARALLEL));
	}

	/** Configure the schema of process metrics */
	private static void configureProcessMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// Each metric passes an id, an index source built from the same id, a display name, a
		// description, a value type, SUM aggregation and optional properties; count and time are
		// NUMERIC with SIZE_METRIC, while assessment is ASSESSMENT with no property.
		schema.addMetric("count",
				schema.createMetricIndexSource("count"), "Count",
				"Counts the number of process steps.",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);
		schema.addMetric("assessment",
				schema.createMetricIndexSource("assessment"), "Assessment",
				"An assessment of the success of the process step.",
				EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM);
		schema.addMetric("time",
				schema.createMetricIndexSource("time"), "Execution Time",
				"The execution time of the process step.",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);

	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// Always true for this class, whatever the project.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// languages and tools are not read, so the same single registration happens for any input,
		// empty sets included.
		template.registerConfiguration(this);
	}
}
