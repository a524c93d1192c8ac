package com.melnevo.service.testgap.table;

import org.solmerio.engine.index.shared.EMetricValueType;

/** A number of the test gap table, e.g. the number of test gaps. */
public class TgaNumericValue implements ITgaValue {

	/** The number. */
	private final int value;

	/** Constructor. */
	public TgaNumericValue(int value) {
		this.value = value;
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

	/** {@inheritDoc} */
	@Override
	public Object getSerializableValue() {
		return value;
	}
}
