package com.melnevo.service.metrics.schema;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Merges the metric schemas of several analysis profiles: the result has every metric (by name) once, in
 * the order the schemas were added.
 */
public class ComposedMetricDirectorySchema {

	/** The merged schema. */
	private final MetricDirectorySchema mergedResult = new MetricDirectorySchema();

	/** The names of the metrics of the merged schema. */
	private final Set<String> metricNames = new HashSet<>();

	/** Adds the metrics of the schema that the merged schema does not have yet. */
	public void add(MetricDirectorySchema schema) {
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			if (metricNames.add(entry.getName())) {
				mergedResult.addEntry(entry);
			}
		}
	}

	/** Returns the merged schema. */
	public MetricDirectorySchema getMergedResult() {
		return mergedResult;
	}
}
