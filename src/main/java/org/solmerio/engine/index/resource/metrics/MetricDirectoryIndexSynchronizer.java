package org.solmerio.engine.index.resource.metrics;


import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Computes the code metrics of the changed files from the metrics index (as the
 * sources of the metric schema say) and aggregates them into the metric
 * directory index.
 */
@ASolmeRioProcessor(description = "Aggregates the metrics of changed files into the metric directory index.")
public class MetricDirectoryIndexSynchronizer extends MetricDirectoryIndexSynchronizerBase {

	/** The metric schema with the sources of the metrics. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index", description = "The metric schema.")
	public MetricSchemaIndex metricSchemaIndex;

	/** The metric directory index to write. */
	@ASolmeRioFieldParameter(parameter = "metrics-dir", attribute = "rw-index", description = "The metric directory index.")
	public MetricDirectoryIndex metricDirectoryIndex;

	/** The metric directory index of the values of the hidden metrics. */
	@ASolmeRioFieldParameter(parameter = "hidden-metrics-dir", attribute = "rw-index", optional = true, description = "The hidden metric directory index.")
	public HiddenMetricDirectoryIndex hiddenMetricDirectoryIndex;

	/** The trend of the metric values, if the project keeps one. */
	@ASolmeRioFieldParameter(parameter = "metric-trend", attribute = "rw-index", optional = true, description = "The metric trend index.")
	public MetricTrendIndex metricTrendIndex;

	/** The commit of the analyzed changes. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true, description = "The commit of the changes.")
	public CommitDescriptor commit;

	/** The metrics of the files. */
	private MetricsIndex metricsIndex;

	/** The delta of the metrics of the files. */
	private KeyDelta metricsDelta;

	/** Sets the metrics index and its delta. */
	@ASolmeRioParameter(name = "metrics", minOccurrences = 1, maxOccurrences = 1, description = "The metrics and their delta.")
	public void setMetrics(@ASolmeRioAttribute(name = "r-index", description = "The index") MetricsIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta delta) {
		this.metricsIndex = index;
		this.metricsDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		aggregateMetrics(metricSchemaIndex, metricDirectoryIndex, hiddenMetricDirectoryIndex, metricTrendIndex, commit,
				metricsIndex, metricsDelta);
		return null;
	}
}
