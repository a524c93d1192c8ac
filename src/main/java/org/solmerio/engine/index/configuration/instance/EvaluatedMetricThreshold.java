package org.solmerio.engine.index.configuration.instance;

import java.util.Date;

/** A metric threshold that has been evaluated for a commit */
public class EvaluatedMetricThreshold extends MetricThresholdBase {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The date the evaluation of the MetricThresholdConfiguration, associated by its name, and therewith the metric
	 * threshold's yellow and red computed threshold value, happened.
	 */
	private final Date evaluationDate;

	/**
	 * Constructor for a metric threshold with a computed yellow and red threshold.
	 *
	 * @param threshold
	 *            The threshold to be evaluated. Gets mixed in.
	 */
	public EvaluatedMetricThreshold(MetricThreshold threshold, Date evaluationDate, Double computedThresholdYellow,
			Double computedThresholdRed) {
		// Copies the name, sub path, source, assessment rules and evaluation options, but uses the
		// computed values in place of the threshold's own yellow and red values. The inherited
		// flag and the preceding name are not carried over.
		super(threshold, computedThresholdYellow, computedThresholdRed);

		// The Date is stored by reference, so later changes to the passed object show through
		// here.
		this.evaluationDate = evaluationDate;
	}

	/** Returns the date of evaluation for this threshold. */
	public Date getEvaluationDate() {
		return evaluationDate;
	}

	@Override
	public String toString() {
		return super.toString() + " with evaluation date: " + evaluationDate;
	}
}
