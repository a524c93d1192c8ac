package org.solmerio.engine.index.configuration.instance;

import java.util.ArrayList;
import java.util.List;

/** A named group of metric thresholds of a {@link MetricThresholdConfiguration}. */
public class MetricThresholdGroup extends NamedConfigurableObjectBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The thresholds of the group, in display order. */
	private final List<MetricThreshold> metricThresholdList = new ArrayList<>();

	/** Constructor. */
	public MetricThresholdGroup(String name) {
		super(name);
	}

	/** Returns the thresholds of the group. */
	public List<MetricThreshold> getMetricThresholdList() {
		return metricThresholdList;
	}
}
