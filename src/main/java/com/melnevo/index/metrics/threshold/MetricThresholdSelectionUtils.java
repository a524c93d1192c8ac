package com.melnevo.index.metrics.threshold;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;

/** Selects the threshold of a configuration that rates a metric at a path. */
public class MetricThresholdSelectionUtils {

	/**
	 * Returns the threshold of the configuration (including its base configurations) for the metric that best matches
	 * the path: among the thresholds whose sub-path the path lies in, the one with the longest sub-path; else the
	 * first threshold without sub-path.
	 */
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdInConfiguration(
			MetricThresholdConfiguration configuration, String metricName, String uniformPath)
			throws MetricThresholdConfigurationException {
		MetricThresholdIdentifier best = null;
		int bestSubPathLength = -1;
		for (MetricThresholdGroup group : configuration.createEvaluatedConfigurationFromBaseConfigurations()
				.getMetricThresholdGroups()) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				if (!metricName.equals(threshold.getMetricName())) {
					continue;
				}
				int subPathLength = 0;
				if (threshold.isSubPathUsed()) {
					String subPath = threshold.getSubPath();
					if (!uniformPath.equals(subPath) && !uniformPath.startsWith(subPath + "/")) {
						continue;
					}
					subPathLength = subPath.length();
				}
				if (subPathLength > bestSubPathLength) {
					best = new MetricThresholdIdentifier(group, threshold);
					bestSubPathLength = subPathLength;
				}
			}
		}
		return Optional.ofNullable(best);
	}
}
