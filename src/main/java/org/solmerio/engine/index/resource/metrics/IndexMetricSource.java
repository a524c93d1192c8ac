package org.solmerio.engine.index.resource.metrics;

/** A metric whose values are stored in a partition of the metrics index. */
public class IndexMetricSource implements IMetricSource {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The partition of the metrics index. */
	private final String metricPartition;

	/** Constructor. */
	public IndexMetricSource(String metricPartition) {
		this.metricPartition = metricPartition;
	}

	/** Returns the partition of the metrics index. */
	public String getMetricPartition() {
		return metricPartition;
	}
}
