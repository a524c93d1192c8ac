package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;

/**
 * Where the values of a metric of the metric schema come from. The sources are
 * stored in the {@link MetricSchemaIndex} aligned with the schema entries.
 */
public interface IMetricSource extends Serializable {
	// implemented by the kinds of sources
}
