package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.List;

/**
 * An entry of a metric distribution: the range of the principal metric and
 * the sums of the other metrics over the elements in that range, as returned
 * to the service client.
 */
public class MetricDistributionEntry implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The lower bound of the principal metric (inclusive). */
	private double lower;

	/** The upper bound of the principal metric (exclusive). */
	private double upper;

	/** The sums of the metrics over the elements in the range. */
	private List<Double> metricValues;
}
