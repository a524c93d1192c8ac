package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The categories of findings for which counts and summaries are stored as
 * metrics: all findings, or the findings of one traffic light color.
 */
public enum EMetricCategory {

	/** All findings. */
	ALL("findings-count", "findings-summary", null),

	/** Red findings. */
	RED("findings-count-red", "findings-summary-red", ETrafficLightColor.RED),

	/** Yellow findings. */
	YELLOW("findings-count-yellow", "findings-summary-yellow", ETrafficLightColor.YELLOW);

	/** The metric partitions of all categories (counts and summaries). */
	public static final String[] ALL_IDS = { ALL.findingsCountId, ALL.findingsSummaryId, RED.findingsCountId,
			RED.findingsSummaryId, YELLOW.findingsCountId, YELLOW.findingsSummaryId };

	/** The metric partition of the findings count. */
	private final String findingsCountId;

	/** The metric partition of the findings summary. */
	private final String findingsSummaryId;

	/** The color of the findings of the category, or null for all. */
	private final ETrafficLightColor trafficLightColor;

	/** Constructor. */
	private EMetricCategory(String findingsCountId, String findingsSummaryId,
			ETrafficLightColor trafficLightColor) {
		this.findingsCountId = findingsCountId;
		this.findingsSummaryId = findingsSummaryId;
		this.trafficLightColor = trafficLightColor;
	}

	/** Returns the metric partition of the findings count. */
	public String getFindingsCountId() {
		return findingsCountId;
	}

	/** Returns the metric partition of the findings summary. */
	public String getFindingsSummaryId() {
		return findingsSummaryId;
	}

	/** Returns the color of the findings of the category, or null for all findings. */
	public ETrafficLightColor getTrafficLightColor() {
		return trafficLightColor;
	}
}
