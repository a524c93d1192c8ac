/*
 * Holds the storage, schema and logger shared by the retriever subclasses and implements the value
 * lookup on top of them. Subclasses supply the directory entry for a path and history option.
 * getMetricValue combines that entry with the position of the metric in the schema.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base for the {@link IMetricDataRetriever} implementations
 */
abstract class MetricDataRetrieverBase implements IMetricDataRetriever {

	protected final SchemaAwareStorageSystem projectStorageSystem;
	protected final MetricDirectorySchema metricSchema;
	protected final ILogger logger;

	MetricDataRetrieverBase(SchemaAwareStorageSystem projectStorageSystem, MetricDirectorySchema metricSchema,
			ILogger logger) {
		this.projectStorageSystem = projectStorageSystem;
		this.metricSchema = metricSchema;
		this.logger = logger;
	}

	@Override
	public Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The entry is fetched before the name is checked. A missing entry returns empty even for
		// a metric name the schema does not contain, so an unknown name only throws when an entry
		// exists.
		Optional<MetricDirectoryEntry> directoryEntry = getDirectoryEntry(uniformPathWithSubPath, historyAccessOption);
		if (!directoryEntry.isPresent()) {
			return Optional.empty();
		}

		int metricPositionIndex = metricSchema.getValuePosition(metricName);
		// Unlike getMetricDirectorySchemaEntry in the index retriever, an unknown metric here is
		// an error, not an empty result.
		if (metricPositionIndex == -1) {
			throw new StorageException(metricName + " does not exist in the schema.");
		}
		// The slot at that position may hold null, which becomes an empty result rather than an
		// assertion failure.
		return Optional.ofNullable(directoryEntry.get().getValueWithoutNullAssert(metricPositionIndex));
	}

}
