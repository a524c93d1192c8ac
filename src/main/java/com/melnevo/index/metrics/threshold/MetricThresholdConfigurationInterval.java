package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;

/**
 * The threshold configuration that applies in a time interval: from its start date until the start of the next
 * configuration (open end for the last one).
 */
public class MetricThresholdConfigurationInterval {

	/** The configuration. */
	private final MetricThresholdConfiguration configuration;

	/** The date from which the configuration applies. */
	private final Date start;

	/** The date from which the configuration no longer applies, or null. */
	private final Date end;

	/** Constructor. */
	public MetricThresholdConfigurationInterval(MetricThresholdConfiguration configuration, Date start, Date end) {
		this.configuration = configuration;
		this.start = start;
		this.end = end;
	}

	/** Creates the interval of a configuration that applies from the given date on. */
	public static MetricThresholdConfigurationInterval createFromSingleConfiguration(
			MetricThresholdConfiguration configuration, Date date) {
		return new MetricThresholdConfigurationInterval(configuration, date, null);
	}

	/** Returns the date from which the configuration applies. */
	public Date getStart() {
		return start;
	}

	/** Returns the date from which the configuration no longer applies, or null. */
	public Date getEnd() {
		return end;
	}

	/** Returns the configuration that applies at the date (within the interval, the interval's configuration). */
	public MetricThresholdConfiguration getConfigurationAtDate(Date date) {
		return configuration;
	}

	/**
	 * Returns the threshold of the given display name and group of the configuration (including the thresholds of its
	 * base configurations), evaluated at the date with its configured values, if the configuration has it.
	 */
	public Optional<EvaluatedMetricThreshold> evaluateThresholdWithDefaultLogic(String thresholdDisplayName,
			String thresholdGroupName, Date evaluationDate) throws MetricThresholdConfigurationException {
		return getConfigurationAtDate(evaluationDate).createEvaluatedConfigurationFromBaseConfigurations()
				.findThreshold(thresholdGroupName, thresholdDisplayName).map(threshold -> new EvaluatedMetricThreshold(
						threshold, evaluationDate, threshold.getThresholdYellow(), threshold.getThresholdRed()));
	}
}
