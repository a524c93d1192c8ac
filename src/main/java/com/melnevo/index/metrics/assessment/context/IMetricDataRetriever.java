package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Reads the metric values of a path and the schema of the metrics for a {@link MetricEvaluationContext}. */
public interface IMetricDataRetriever {

	/** Returns the schema entry of the metric, if the schema has it. */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName);

	/** Returns the metric values of the path at the given time, if there are any. */
	Optional<MetricDirectoryEntry> getDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/** Returns the value of the metric for the path at the given time, if there is one. */
	Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath,
			HistoryAccessOption historyAccessOption) throws StorageException;
}
