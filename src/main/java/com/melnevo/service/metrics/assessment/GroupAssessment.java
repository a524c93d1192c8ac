package com.melnevo.service.metrics.assessment;

import java.util.List;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The assessment of a group of metric thresholds: the rating of the group and of each of its metrics. */
@ExportToJavaScript
public class GroupAssessment {

	/** The name of the group. */
	private final String groupName;

	/** The rating of the group. */
	private final ETrafficLightColor rating;

	/** The assessments of the metrics. */
	private final List<MetricAssessment> metrics;

	/** Constructor. */
	public GroupAssessment(String groupName, ETrafficLightColor rating, List<MetricAssessment> metrics) {
		this.groupName = groupName;
		this.rating = rating;
		this.metrics = metrics;
	}

	/** Returns the name of the group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the rating of the group. */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/** Returns the assessments of the metrics. */
	public List<MetricAssessment> getMetrics() {
		return metrics;
	}
}
