package org.solmerio.engine.index.resource.metrics.values;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Interface for interpreting a string value according to a
 * {@link MetricDirectorySchemaEntry}. Provides accessors for the raw value
 * ({@link #get()} and {@link #getRawValue()}) as well as for reading the aggregated
 * value as double ({@link #getValueAsDouble(ETrafficLightColor)}) and for generating
 * human-readable values.
 * 
 * @param <T>
 *            The value type, which must match the corresponding data type
 *            specified by {@link MetricDirectorySchemaEntry#getDataType()}.
 */
public interface IMetricValue<T extends Serializable> {

	/**
	 * Returns the {@link MetricDirectorySchemaEntry} for the value represented by this
	 * instance.
	 */
	public MetricDirectorySchemaEntry getSchemaEntry();

	/**
	 * Returns the {@link EMetricValueType}.
	 * 
	 * The value type may be changed is the schema was changed from a lower aggregation
	 * to higher one. The stored value is always compatible with the value type and can
	 * be used accordingly.
	 */
	public EMetricValueType getValueType();

	/** Returns the optional value (of the correct type). */
	public Optional<T> get();

	/**
	 * Returns the raw value.
	 * <p>
	 * This is a convenience method for calling {@link #get()} followed by
	 * {@link Optional#get()}
	 */
	public T getRawValue();

	/** Returns true iff {@link #get()} is not empty. */
	public boolean isValuePresent();

	/**
	 * Returns the display text for the given value.
	 * 
	 * This method is equivalent to {@link #toDisplayText(String)} with the empty string
	 * ({@code ""}) as a parameter.
	 */
	public String toDisplayText();

	/**
	 * Returns the display text for the given value.
	 * 
	 * @param textForNullValue
	 *            text to return if the value is not set
	 */
	public String toDisplayText(String textForNullValue);

	/**
	 * Returns the value in a machine-readable format as a string. Paired with
	 * {@link #toDisplayText()}, this allows to export metric values in a table that is
	 * readable both for humans and scripts
	 * 
	 * This method is equivalent to {@link #toParseableString(String)} with the empty
	 * string ({@code ""}) as a parameter.
	 * 
	 * @see #toDisplayText()
	 * 
	 */
	public String toParseableString();

	/**
	 * Returns the value in a machine-readable format as a string. Paired with
	 * {@link #toDisplayText(String)}, this allows to export metric values in a table that
	 * is readable both for humans and scripts
	 * 
	 * @param textForNullValue
	 *            text to return if the value is not set
	 * @see #toDisplayText(String)
	 * 
	 */
	public String toParseableString(String textForNullValue);

	/**
	 * If there is a metric value of compatible type for the given "threshold color",
	 * this method returns its numeric representation encoded as double value. The case
	 * distinction for the threshold color is:
	 * <ul>
	 * <li>GREEN| RED: always returns {@link #getValueAsDouble(ETrafficLightColor)
	 * getValueAsDouble(e)}
	 * <li>YELLOW: returns the sum of:
	 * <ul>
	 * <li>{@link #getValueAsDouble(ETrafficLightColor) getValueAsDouble(YELLOW)}
	 * <li>{@link #getValueAsDouble(ETrafficLightColor) getValueAsDouble(RED)}
	 * </ul>
	 * </ul>
	 * Returns an {@link Optional#empty() empty} optional value, if the metric value is
	 * not {@link #isValuePresent() available}
	 * 
	 * @param e
	 *            the ETrafficLightColor which determined the threshold which is used to
	 *            rate the metric (determined by use of
	 *            {@code MetricProperties#getAssessmentProperties})
	 * @return the double representation of the metric value
	 */
	Optional<Double> getValueAsDoubleForRating(ETrafficLightColor e);

	/**
	 * Returns the numeric representation of this value encoded as double value. It may
	 * have been accumulated over multiple resources.
	 * <ul>
	 * <li><b>assessment metrics:</b> the amount of code that falls into the given
	 * color, with a value between 0 (no code in that color) and 1 (all code in that
	 * color), e.g. 0.8 for 80% RED
	 * <li><b>counter metrics:</b> the total count of that event, e.g. "number of silent
	 * catch blocks: 230"
	 * </ul>
	 * Returns an {@link Optional#empty() empty} optional value, if the metric value is
	 * not {@link #isValuePresent() available}
	 * 
	 * <p>
	 * Note: resources with {@link ETrafficLightColor#UNASSESSABLE} code are ignored for
	 * the computation of the assessment ratio.
	 * 
	 * @param e
	 *            the ETrafficLightColor whose value shall be provided
	 * @return the double representation of the metric value
	 */
	Optional<Double> getValueAsDouble(ETrafficLightColor e);
}
