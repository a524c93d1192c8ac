package com.melnevo.service.testgap.table;

import org.solmerio.engine.index.shared.EMetricValueType;

/**
 * Entry for a test gap figure value in a {@link TgaTableEntry}.
 */
public class TgaValueEntry {

	/** Name of the figure in the table header. */
	private String name;

	/** A description of the metric figure. Shown on HOVER. */
	private String description;

	/** Enum representing the type of the value. */
	private EMetricValueType valueType;

	/** For counter-set metrics, this denotes the sub-type, i.e. the type of the sub-values. Otherwise, null. */
	private EMetricValueType subType;

	/** Metric value. */
	private Object value;

	/** The corresponding figure. */
	private ETgaFigure figure;

	/** Constructor. */
	public TgaValueEntry(String name, String description, EMetricValueType valueType, ITgaValue testGapValue) {
		this.name = name;
		this.description = description;
		this.valueType = valueType;
		// valueType comes from the caller, while the sub-type is taken from the value itself.
		this.subType = testGapValue.getValueType();
		// Only the serializable form is kept, not the ITgaValue.
		value = testGapValue.getSerializableValue();
	}

	/** Convenience wrapper for the figure. */
	public TgaValueEntry(ETgaFigure figure, ITgaValue value) {
		// Figure-based entries are always typed as counter sets.
		this(figure.getDisplayName(), figure.getDescription(), EMetricValueType.COUNTER_SET, value);
		// Only this constructor sets the figure. It stays null with the four-argument constructor.
		this.figure = figure;
	}

	/** Returns the display name. */
	public String getName() {
		return name;
	}

	/** Returns the value. */
	public Object getValue() {
		return value;
	}
}
