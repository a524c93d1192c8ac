/*
 * Serves issue metrics, using the schema built by IssueMetricIndex and reading entries through
 * both project and global storage. Every metric name resolves to the same number-of-issues schema
 * entry. Directory entries are looked up at the history option's timestamp, or at the current time
 * when it has none.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Version of the {@link IMetricDataRetriever} that retrieves the metric values
 * from the {@link IssueMetricIndex}.
 */
class IssueMetricDataRetriever extends MetricDataRetrieverBase {

	private final SchemaAwareStorageSystem globalStorageSystem;

	public IssueMetricDataRetriever(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, ILogger logger) {
		super(projectStorageSystem, IssueMetricIndex.createMetricSchema(), logger);
		// Kept separately because the base class holds only the project storage, while issue entry
		// queries need both.
		this.globalStorageSystem = globalStorageSystem;
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName) {
		// The metric name is ignored, so this result is never empty, even for names that other
		// sources would reject.
		return Optional.of(IssueMetricIndex.getNumberOfIssuesDirectorySchemaEntry(metricSchema));
	}

	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The history option is dereferenced without a null check, so callers must pass a non-null
		// option.
		try {
			return Optional.ofNullable(IssueMetricQueryUtils.getIssueMetricEntry(uniformPath,
					historyAccessOption.getTimestampOrNow(), projectStorageSystem, globalStorageSystem));
		} catch (BadRequestException e) {
			return Optional.empty();
		}
	}

}
