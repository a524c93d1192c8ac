package com.melnevo.index.metrics.threshold;

import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The values of one threshold of a threshold configuration over a time span: a
 * step function with a point at the start of the span and at each date within
 * it from which another dated configuration of the project applies, and a last
 * point at the end of the span with the values then in force.
 */
public class MetricThresholdTimeCourse implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the threshold configuration. */
	private final String thresholdConfigurationName;

	/** The name of the threshold's group. */
	private final String thresholdGroupName;

	/** The display name of the threshold. */
	private final String thresholdDisplayName;

	/** The points of the course, ordered by date. */
	private final List<ThresholdValues> points = new ArrayList<>();

	/** Constructor. */
	private MetricThresholdTimeCourse(String thresholdConfigurationName, String thresholdGroupName,
			String thresholdDisplayName) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.thresholdGroupName = thresholdGroupName;
		this.thresholdDisplayName = thresholdDisplayName;
	}

	/**
	 * Creates the course of the threshold between the start and end date. The
	 * configurations dated by the project (for the project default) are taken as
	 * they are known at the evaluation date.
	 * 
	 * @throws MetricThresholdConfigurationException
	 *             if no configuration in the span holds the threshold.
	 */
	public static MetricThresholdTimeCourse createWithinRange(String thresholdConfigurationName,
			String thresholdGroupName, String thresholdDisplayName, Date evaluationDate, Date startDate, Date endDate,
			IStorageInfo storageInfo) throws MetricThresholdConfigurationException, StorageException {
		DatedMetricThresholdConfigurations configurations = ProjectThresholdConfigurationUtils
				.getDatedThresholdConfigurations(storageInfo, thresholdConfigurationName, evaluationDate);
		MetricThresholdTimeCourse course = new MetricThresholdTimeCourse(thresholdConfigurationName,
				thresholdGroupName, thresholdDisplayName);
		ThresholdValues last = null;
		Date date = startDate;
		while (date != null && !date.after(endDate)) {
			MetricThresholdConfigurationInterval interval = configurations.getConfigurationInterval(date);
			EvaluatedMetricThreshold threshold = interval
					.evaluateThresholdWithDefaultLogic(thresholdDisplayName, thresholdGroupName, date).orElse(null);
			if (threshold != null) {
				last = new ThresholdValues(date, threshold.getThresholdYellow(), threshold.getThresholdRed());
				course.points.add(last);
			}
			date = interval.getEnd();
		}
		if (last == null) {
			throw new MetricThresholdConfigurationException("No threshold " + thresholdDisplayName + " in group "
					+ thresholdGroupName + " of configuration " + thresholdConfigurationName);
		}
		if (last.date.before(endDate)) {
			course.points.add(new ThresholdValues(endDate, last.yellow, last.red));
		}
		return course;
	}

	/** The yellow and red value of the threshold from a date on. */
	public static class ThresholdValues implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The date from which the values apply. */
		private final Date date;

		/** The yellow value, or null. */
		private final Double yellow;

		/** The red value, or null. */
		private final Double red;

		/** Constructor. */
		public ThresholdValues(Date date, Double yellow, Double red) {
			this.date = date;
			this.yellow = yellow;
			this.red = red;
		}
	}
}
