package org.solmerio.engine.index.configuration.instance;

/** Exception thrown if a metric threshold configuration is invalid. */
public class MetricThresholdConfigurationException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MetricThresholdConfigurationException(String message) {
		super(message);
	}
}
