package org.solmerio.engine.index.resource.metrics.values;

import java.util.Optional;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Class combining a {@link Assessment} instance, which represents the current
 * assessment of this metric, and a {@link MetricDirectorySchemaEntry}, which
 * contains the metric's schema.
 */
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	/** The assessment to use when the metric assessment is of size zero. */
	private static final Assessment GREEN_EMPTY_ASSESSMENT = new Assessment(ETrafficLightColor.GREEN);

	/**
	 * @see MetricValueBase#MetricValueBase(MetricDirectorySchemaEntry,
	 *      Optional)
	 */
	public AssessmentMetricValue(MetricDirectorySchemaEntry schemaEntry, Optional<Assessment> value) {
		// Stores the schema entry and the optional assessment unchanged. An absent value means the
		// metric does not apply to the resource.
		super(schemaEntry, value);
	}

	/** @see IMetricValue#getValueType() */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.ASSESSMENT;
	}

	/** @see IMetricValue#toDisplayText(String) */
	@Override
	public String toDisplayText(String textForNullValue) {
		// An absent value returns the caller's text as given, with no formatting applied.
		if (!this.isValuePresent()) {
			return textForNullValue;
		}

		Assessment assessment = getRawValue();
		// An assessment with zero elements has no color distribution. It is shown as fully green
		// instead.
		if (assessment.getSize() == 0) {
			// empty assessment => return green 100% display text
			assessment = GREEN_EMPTY_ASSESSMENT;
		}

		return assessment.toFormattedColorDistributionString();
	}

	/** @see IMetricValue#toDisplayText() */
	@Override
	public String toDisplayText() {
		// The fallback for an absent value is the formatted text of an empty assessment. The
		// one-argument overload skips the green substitution for this text, because that
		// substitution only applies to a present value.
		return toDisplayText(new Assessment().toFormattedColorDistributionString());
	}

	/**
	 * Returns the ratio of elements with the given color contained in the
	 * assessment, or 0 if the assessment is empty.
	 * <P>
	 * Note: Internal use only! Use {@link #getValueAsDouble(ETrafficLightColor)}
	 * for values that appear in reports and views.
	 */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Only reached for a present value, because the base class and the rating method check
		// presence first. The result is a ratio between 0 and 1.
		return getRatio(getRawValue().getColorFrequency(color), getRawValue());
	}

	/** @see IMetricValue#getValueAsDoubleForRating(ETrafficLightColor) */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		if (!this.isValuePresent()) {
			return Optional.empty();
		}
		// GREEN and RED use the plain ratio of that color.
		if (CommonUtils.isOneOf(color, ETrafficLightColor.GREEN, ETrafficLightColor.RED)) {
			return this.getValueAsDouble(color);
		} else if (color == ETrafficLightColor.YELLOW) {
			// YELLOW is rated as "yellow or worse". Example: 10 elements with 2 yellow and 3 red
			// give 0.2 + 0.3 = 0.5.
			return Optional.of(getPresentValueAsDouble(ETrafficLightColor.YELLOW)
					+ getPresentValueAsDouble(ETrafficLightColor.RED));
		} else {
			// Any other color, for example UNASSESSABLE, cannot be rated and is rejected.
			throw new IllegalArgumentException("Unsupported threshold color: " + color);
		}
	}

	/**
	 * Returns the ratio of elements with the given color to the total number of
	 * elements. Returns 0 if the assessment is empty.
	 */
	private static double getRatio(int frequency, Assessment assessment) {

		// Guards the division below. Without it, 0 / 0.0 would yield NaN rather than 0.
		if (assessment.getSize() == 0) {
			return 0;
		}
		// Example: a frequency of 3 in an assessment of size 12 gives 0.25.
		return (double) frequency / assessment.getSize();
	}
}
