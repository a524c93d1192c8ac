package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Base class for the implementation of {@link IMetricValue}. It links the two
 * constituents:
 * <ul>
 * <li>The {@link #schemaEntry} containing the metric schema information
 * <li>The {@link #value} being the optional metric value
 * </ul>
 * 
 * Interpretations of the {@link #value} are done by the methods provided by the
 * {@link IMetricValue} interface. Usually, this requires knowledge about the
 * data type of the {@link #value} which can be gained from the
 * {@link #schemaEntry}.
 * 
 * <p>
 * <b>Integration note:</b> If support for a new value type is added,
 * it needs to be integrated in
 * <ul>
 * <li>{@link MetricValueBase#createWithRawValue(MetricDirectorySchemaEntry, Object)}</li>
 * <li>{@link MetricValueBase#createWithOptional(MetricDirectorySchemaEntry, Optional)}</li>
 * </ul>
 * 
 * @param <T>
 *            The value type, which must match the corresponding data type
 *            specified by {@link MetricDirectorySchemaEntry#getDataType()}.
 */
public abstract class MetricValueBase<T extends Serializable> implements IMetricValue<T> {

    /** The metric schema entry. */
    private final MetricDirectorySchemaEntry schemaEntry;

    /**
     * The optional metric value. If not present, the metric was not applicable for the
     * resource.
     */
    private final Optional<T> value;

    /**
     * Constructor.
     * 
     * @param schemaEntry
     *            The schema entry.
     * @param value
     *            The raw value of the metric.
     */
    public MetricValueBase(MetricDirectorySchemaEntry schemaEntry, Optional<T> value) {
        // The value is kept as the given Optional. A null Optional is not checked here, and only
        // the factory methods assert against it.
        this.schemaEntry = schemaEntry;
        this.value = value;
    }

    /**
     * Creates an {@link IMetricValue} with given schema entry and raw value which is
     * either null if the metric is not present, or of the data type given by the schema
     * entry
     */
    public static IMetricValue<?> createWithRawValue(MetricDirectorySchemaEntry schemaEntry, Object value) {
        // Passing an Optional here would wrap it a second time as Optional<Optional<...>>, which
        // no subclass expects.
        CCSMAssert.isFalse(value instanceof Optional, "Use createWithOptional instead.");
        // A null raw value becomes an empty Optional, meaning the metric is not applicable.
        return createWithOptional(schemaEntry, Optional.ofNullable(value));
    }

    /**
     * Creates an {@link IMetricValue} with given schema entry and optional value of the
     * correct data type
     */
    public static IMetricValue<?> createWithOptional(MetricDirectorySchemaEntry schemaEntry,
            Optional<?> value) {
        CCSMAssert.isNotNull(schemaEntry);
        CCSMAssert.isNotNull(value);
        // Dispatches on the schema's value type, not on the runtime class of the value. The casts
        // are unchecked, so a mismatched value is not detected here. It only fails with a
        // ClassCastException when the raw value is later used as its expected type.
        switch (schemaEntry.getValueType()) {
        case NUMERIC:
            return new NumericMetricValue(schemaEntry, (Optional<Double>) value);
        case ASSESSMENT:
            return new AssessmentMetricValue(schemaEntry, (Optional<Assessment>) value);
        case TIMESTAMP:
            return new TimestampMetricValue(schemaEntry, (Optional<Long>) value);
        case COUNTER_SET:
            return new CounterSetMetricValue(schemaEntry,
                    (Optional<CounterSet<?>>) value);
        // A new value type must get its own case here, otherwise creation fails for every metric
        // of that type.
        default:
            throw new IllegalArgumentException("Unexpected value type: "
                    + schemaEntry.getValueType());
        }
    }

    /** @see IMetricValue#getSchemaEntry() */
    @Override
    public MetricDirectorySchemaEntry getSchemaEntry() {
        return schemaEntry;
    }

    /** @see IMetricValue#get() */
    @Override
    public Optional<T> get() {
        return value;
    }

    /** @see IMetricValue#getRawValue() */
    @Override
    public T getRawValue() {
        // Throws NoSuchElementException when no value is present. Callers check isValuePresent
        // first.
        return value.get();
    }

    /** @see IMetricValue#isValuePresent() */
    @Override
    public boolean isValuePresent() {
        return value.isPresent();
    }

    /** @see IMetricValue#toDisplayText() */
    @Override
    public String toDisplayText() {
        // The empty string is the default text for an absent value.
        return toDisplayText("");
    }

    /** @see IMetricValue#toParseableString() */
    @Override
    public String toParseableString() {
        return toParseableString("");
    }

    /**
     * @see IMetricValue#toDisplayText(String)
     */
    @Override
    public String toDisplayText(String textForNullValue) {
        // Default display is the value's toString. Subclasses that need a formatted display
        // override this method.
        return value.map(value -> value.toString()).orElse(textForNullValue);
    }

    /**
     * @see IMetricValue#toParseableString(String)
     */
    @Override
    public String toParseableString(String textForNullValue) {
        // The parseable form is the plain toString, with no locale or rounding involved. For
        // example, a Double of 1.5 gives "1.5". None of the subclasses shown override this method.
        return value.map(value -> value.toString()).orElse(textForNullValue);
    }

    /** @see IMetricValue#getValueAsDoubleForRating(ETrafficLightColor) */
    @Override
    public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
        // By default a value is rated by its plain double value. Subclasses override this where
        // the rating differs, as assessments do for YELLOW.
        return getValueAsDouble(color);
    }

    /** @see IMetricValue#getValueAsDouble(ETrafficLightColor) */
    @Override
    public Optional<Double> getValueAsDouble(ETrafficLightColor color) {
        // Handling absence here means getPresentValueAsDouble is never called on an empty value.
        if (!isValuePresent()) {
            return Optional.empty();
        }

        return Optional.of(getPresentValueAsDouble(color));
    }

    /** Method to be overwritten by subclasses to implement the double value. */
    protected abstract double getPresentValueAsDouble(ETrafficLightColor color);

}
