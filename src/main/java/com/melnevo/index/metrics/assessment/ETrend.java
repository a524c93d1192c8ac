package com.melnevo.index.metrics.assessment;

/** The trend of a metric value compared to its baseline value, judged by the metric's assessment. */
public enum ETrend {

	/** The value got better. */
	BETTER,

	/** The value got worse. */
	WORSE,

	/** The value did not change. */
	EQUAL,

	/** No trend can be given, e.g. without baseline or for unassessed metrics. */
	NA
}
