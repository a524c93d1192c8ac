package com.melnevo.index.notifications;

/** The result of checking a rule's threshold: whether it is violated, by which value and against which threshold. */
public class NotificationThresholdViolationInfo {

	/** Whether the threshold is violated. */
	private final boolean violated;

	/** The metric value that was checked (NaN if none was). */
	private final double metricValue;

	/** The threshold the value was compared with (NaN if none was). */
	private final double thresholdValue;

	/** Constructor. */
	private NotificationThresholdViolationInfo(boolean violated, double metricValue, double thresholdValue) {
		this.violated = violated;
		this.metricValue = metricValue;
		this.thresholdValue = thresholdValue;
	}

	/** Creates the info of a rule that does not apply (e.g. to another project): nothing is violated. */
	public static NotificationThresholdViolationInfo createNoMatchInfo() {
		return new NotificationThresholdViolationInfo(false, Double.NaN, Double.NaN);
	}

	/** Creates the info of a value compared with a threshold. */
	public static NotificationThresholdViolationInfo createInfo(boolean violated, double metricValue,
			double thresholdValue) {
		return new NotificationThresholdViolationInfo(violated, metricValue, thresholdValue);
	}

	/** Returns whether the threshold is violated. */
	public boolean isViolated() {
		return violated;
	}

	/** Returns the metric value that was checked. */
	public double getMetricValue() {
		return metricValue;
	}

	/** Returns the threshold the value was compared with. */
	public double getThresholdValue() {
		return thresholdValue;
	}
}
