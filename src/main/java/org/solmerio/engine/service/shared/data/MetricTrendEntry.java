package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/** The metric values of an element at a point in time. */
public class MetricTrendEntry implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The time of the values. */
	private final long timestamp;

	/** The values, in the order of the metric schema. */
	private final Object[] values;

	/** Constructor. */
	public MetricTrendEntry(long timestamp, Object[] values) {
		this.timestamp = timestamp;
		this.values = values;
	}

	/** Returns the time of the values. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the values, in the order of the metric schema. */
	public Object[] getValues() {
		return values;
	}
}
