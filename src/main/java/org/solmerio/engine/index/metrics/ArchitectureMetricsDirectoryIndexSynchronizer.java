package org.solmerio.engine.index.metrics;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * Aggregates the metrics of the changed architecture components (index "architecture-metrics", keyed
 * by the combined architecture paths) into the metric directory index, as
 * {@link MetricDirectoryIndexSynchronizer} does for the metrics of files.
 */
@ASolmeRioProcessor(description = "Aggregates the architecture metrics of changed components into the metric directory index.")
public class ArchitectureMetricsDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizer {

	/** Sets the architecture metrics index and its delta. */
	@Override
	@ASolmeRioParameter(name = "architecture-metrics", minOccurrences = 1, maxOccurrences = 1, description = "The architecture metrics and their delta.")
	public void setMetrics(@ASolmeRioAttribute(name = "r-index", description = "The index") MetricsIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		super.setMetrics(index, delta);
	}
}
