package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;

/** A pair of thresholds for a numeric value: above yellow the value is yellow, above red it is red. */
public class NumericThresholds implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The yellow threshold. */
	private int yellowThreshold;

	/** The red threshold. */
	private int redThreshold;

	/** Constructor. */
	public NumericThresholds(int yellowThreshold, int redThreshold) {
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/** Returns the yellow threshold. */
	public int getYellowThreshold() {
		return yellowThreshold;
	}

	/** Returns the red threshold. */
	public int getRedThreshold() {
		return redThreshold;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return yellowThreshold + "/" + redThreshold;
	}
}
