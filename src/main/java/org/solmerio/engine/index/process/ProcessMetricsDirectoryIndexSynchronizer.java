package org.solmerio.engine.index.process;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Computes the metrics of the changed process artifacts from the process metrics index (as the
 * sources of the process metric schema say) and aggregates them into the process metric directory
 * index, as {@link org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer}
 * does for the code.
 */
@ASolmeRioProcessor(description = "Aggregates the metrics of changed process artifacts into the process metric directory index.")
public class ProcessMetricsDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** The metric schema with the sources of the metrics. */
	@ASolmeRioFieldParameter(parameter = "process-metric-schema", attribute = "r-index", description = "The metric schema.")
	public MetricSchemaIndex metricSchemaIndex;

	/** The metric directory index to write. */
	@ASolmeRioFieldParameter(parameter = "process-metrics-dir", attribute = "rw-index", description = "The metric directory index.")
	public MetricDirectoryIndex metricDirectoryIndex;

	/** The trend of the metric values, if the project keeps one. */
	@ASolmeRioFieldParameter(parameter = "process-metric-trend", attribute = "rw-index", optional = true, description = "The metric trend index.")
	public MetricTrendIndex metricTrendIndex;

	/** The commit of the analyzed changes. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true, description = "The commit of the changes.")
	public CommitDescriptor commit;

	/** The metrics of the files. */
	private MetricsIndex metricsIndex;

	/** The delta of the metrics of the files. */
	private KeyDelta metricsDelta;

	/** Sets the metrics index and its delta. */
	@ASolmeRioParameter(name = "process-metrics", minOccurrences = 1, maxOccurrences = 1, description = "The metrics and their delta.")
	public void setMetrics(@ASolmeRioAttribute(name = "r-index", description = "The index") MetricsIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		this.metricsIndex = index;
		this.metricsDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		aggregateMetrics(metricSchemaIndex, metricDirectoryIndex, null, metricTrendIndex, commit, metricsIndex,
				metricsDelta);
		return null;
	}
}
