package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;

/** The types of metric values. */
public enum EMetricValueType {

	/** A number. */
	NUMERIC,

	/** An assessment (frequencies of traffic light colors). */
	ASSESSMENT,

	/** A counter set (counts per key). */
	COUNTER_SET,

	/** A timestamp. */
	TIMESTAMP;

	/** Returns the value of a metric of this type without any measurement. */
	public Object getDefaultValue() {
		switch (this) {
		case ASSESSMENT:
			return new Assessment();
		case COUNTER_SET:
			return new CounterSet<String>();
		case TIMESTAMP:
			return 0L;
		default:
			return 0.0;
		}
	}
}
