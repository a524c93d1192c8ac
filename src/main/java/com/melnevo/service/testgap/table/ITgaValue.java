package com.melnevo.service.testgap.table;

import org.solmerio.engine.index.shared.EMetricValueType;

/** A value of the test gap table. */
public interface ITgaValue {

	/** Returns the type of the value. */
	EMetricValueType getValueType();

	/** Returns the value in the form in which it is sent to the UI. */
	Object getSerializableValue();
}
