package org.solmerio.engine.index.shared;

/** Properties of a metric that tell how its values are to be read. */
public enum EMetricProperty {

	/** The metric is not shown to the user. */
	HIDDEN,

	/** The metric measures size. */
	SIZE_METRIC,

	/** The metric is a ratio. */
	RATIO_METRIC,

	/** Low values are bad (by default high values are bad). */
	LOW_IS_BAD,

	/** The metric tells nothing about quality. */
	QUALITY_NEUTRAL
}
