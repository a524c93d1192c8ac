package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * A change of the metric schema by an external analysis: the description of
 * an external metric (its id, the analysis group it belongs to, and its schema
 * entry). Read from the JSON that describes external metrics. Entries are
 * equal if their metric ids are, so a new description replaces the stored one.
 */
public class MetricSchemaChangeEntry implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the metric. */
	private String metricId;

	/** The analysis group of the metric. */
	private String analysisGroup;

	/** The entry describing the metric in the metric schema. */
	private MetricDirectorySchemaEntry metricDirectoryEntry;

	/** Returns the id of the metric. */
	public String getMetricId() {
		return metricId;
	}

	/** Returns the analysis group of the metric. */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/** Returns the entry describing the metric in the metric schema. */
	public MetricDirectorySchemaEntry getMetricDirectoryEntry() {
		return metricDirectoryEntry;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof MetricSchemaChangeEntry
				&& Objects.equals(metricId, ((MetricSchemaChangeEntry) other).metricId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(metricId);
	}
}
