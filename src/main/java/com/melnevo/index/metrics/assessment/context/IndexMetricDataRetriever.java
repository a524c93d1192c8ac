/*
 * Reads metric values from one of the project's metric directory indexes. Each factory fetches the
 * schema once for a given path prefix and passes it to the base class. Schema entry lookups use
 * only that stored schema. Directory entry lookups open the index for the requested path and
 * history option on every call. The inherited getMetricValue then maps the metric name to its
 * position in the returned entry.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.ExternalTestExecutionConstants;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Version of the {@link IMetricDataRetriever} that retrieves the metric values
 * from one of the {@link MetricDirectoryIndex}es within the current project.
 */
class IndexMetricDataRetriever extends MetricDataRetrieverBase {

	/**
	 * Private, so instances come only from the three factories below, each of which fixes the
	 * schema for the retriever's lifetime.
	 */
	private IndexMetricDataRetriever(SchemaAwareStorageSystem projectStorageSystem,
			MetricDirectorySchema metricSchema, ILogger logger) {
		super(projectStorageSystem, metricSchema, logger);
	}

	/**
	 * Returns a {@link IndexMetricDataRetriever} for accessing the code metrics
	 */
	public static IMetricDataRetriever createForCodeMetrics(SchemaAwareStorageSystem projectStorageSystem,
			ILogger logger) throws StorageException {
		// The three factories differ only in the prefix passed to the schema lookup: empty here,
		// the process path prefix and the test execution path prefix below. A StorageException
		// from the lookup propagates out of the factory.
		MetricDirectorySchema defaultMetricSchema = ResourceServiceBase.getMetricDirectorySchema("",
				projectStorageSystem);
		return new IndexMetricDataRetriever(projectStorageSystem, defaultMetricSchema, logger);
	}

	/**
	 * Returns a {@link IndexMetricDataRetriever} for accessing the non-code
	 * metrics (process metrics)
	 */
	public static IMetricDataRetriever createForNonCodeMetrics(SchemaAwareStorageSystem projectStorageSystem,
			ILogger logger) throws StorageException {
		MetricDirectorySchema nonCodeMetricSchema = ResourceServiceBase.getMetricDirectorySchema(
				ExternalProcessStepInfo.PROCESS_PATH_PREFIX, projectStorageSystem);
		return new IndexMetricDataRetriever(projectStorageSystem, nonCodeMetricSchema, logger);
	}

	/**
	 * Returns a {@link IndexMetricDataRetriever} for accessing the test
	 * execution metrics.
	 */
	public static IMetricDataRetriever createForTestExecutionMetrics(SchemaAwareStorageSystem projectStorageSystem,
			ILogger logger) throws StorageException {
		MetricDirectorySchema testExecutionMetricSchema = ResourceServiceBase.getMetricDirectorySchema(
				ExternalTestExecutionConstants.TEST_EXECUTIONS_PATH_PREFIX, projectStorageSystem);
		return new IndexMetricDataRetriever(projectStorageSystem, testExecutionMetricSchema, logger);
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) {
		// A position of -1 means the schema has no such metric. That case becomes an empty result
		// here, whereas the inherited getMetricValue throws a StorageException for the same case.
		int valuePosition = metricSchema.getValuePosition(metricName);
		if (valuePosition == -1) {
			return Optional.empty();
		}
		return Optional.of(metricSchema.getEntry(valuePosition));
	}

	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Without a history option nothing is read and the result is empty.
		// MetricEvaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption therefore
		// reports false if no current option was set.
		if (historyAccessOption == null) {
			return Optional.empty();
		}

		// The index is opened anew for each lookup; no index instance is kept between calls.
		MetricDirectoryIndex directoryIndex = ResourceServiceBase.openMetricDirectoryIndex(uniformPath,
				projectStorageSystem, historyAccessOption);
		return getEntryFromIndex(directoryIndex, uniformPath);
	}

	private Optional<MetricDirectoryEntry> getEntryFromIndex(MetricDirectoryIndex index, String uniformPath)
			throws StorageException {
		MetricDirectoryEntry entry = index.getValue(uniformPath);
		// A missing entry is only logged for a non-empty path; an empty path yields an empty
		// result silently.
		if (entry == null && !StringUtils.isEmpty(uniformPath)) {
			logger.warn("No entry metric directory entry found for: " + uniformPath);
		}
		return Optional.ofNullable(entry);
	}

}
