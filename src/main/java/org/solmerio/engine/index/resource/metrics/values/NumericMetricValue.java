package org.solmerio.engine.index.resource.metrics.values;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Class combining a {@link Double} instance, which represents the current value of this
 * metric, and a {@link MetricDirectorySchemaEntry}, which contains the metric's schema.
 */
public class NumericMetricValue extends MetricValueBase<Double> {

	/** Translation from (raw) numeric to display text. */
	private static final String NUMERIC_NUMBER_FORMAT_PATTERN_FOR_VALUE = "###.###";

	/** Creates a new instance. */
	public NumericMetricValue(MetricDirectorySchemaEntry schemaEntry, Optional<Double> value) {
		// The Double is stored unchanged. Rounding only happens in toDisplayText.
		super(schemaEntry, value);
	}

	/** @see IMetricValue#getValueType() */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

	/** @see IMetricValue#toDisplayText(String) */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (!isValuePresent()) {
			return textForNullValue;
		}
		// The pattern shows at most three fraction digits and no grouping separator. For example,
		// 1234.56789 becomes "1234.568" and 2.0 becomes "2".
		return createNumberFormat(NUMERIC_NUMBER_FORMAT_PATTERN_FOR_VALUE).format(getRawValue());
	}

	/** Creates a {@link DecimalFormat} instance with the given pattern */
	public static DecimalFormat createNumberFormat(String pattern) {
		/*
		 * We use the US locale so that the decimal separator is always a dot,
		 * independent of the system locale
		 */
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		// Applying the pattern replaces the locale's default pattern. The US locale then only
		// supplies the symbols, such as the dot as decimal separator.
		decimalFormat.applyPattern(pattern);
		// A fresh instance is returned on each call, so callers never share one mutable format
		// object.
		return decimalFormat;
	}

	/** @see IMetricValue#getValueAsDouble(ETrafficLightColor) */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// The color is ignored, so every color, including YELLOW in rating, yields the same
		// number.
		return getRawValue();
	}
}
