package org.solmerio.engine.index.configuration.instance;

/** Options controlling to which metric values a threshold is evaluated. */
public enum EThresholdEvaluationOption {

	/** The assessment metric is red if any of its thresholds is violated. */
	ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED
}
