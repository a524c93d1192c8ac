/*
 * Fills the placeholders of one SVG template to draw a metric badge: a name segment at x 0, then
 * value segments laid out left to right. Each segment is as wide as its text plus MARGIN_SIZE, and
 * each segment's width is added to the running x so the next one starts where it ends. The image
 * width placeholder is written last, once all segments are placed. Plain values get one segment
 * coloured by the rating; assessments get one segment per traffic-light colour that occurs.
 */
package com.melnevo.service.metrics.badge;

import com.melnevo.service.badge.BadgeCreatorBase;
import com.melnevo.service.metrics.assessment.MetricAssessment;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class MetricBadgeCreator extends BadgeCreatorBase<MetricAssessment> {

	/**
	 * Placeholders in the SVG template of a metric badge. The argument is the parameter name used in the template.
	 */
	private enum ESvgTemplatePlaceholder {
		METRIC_NAME("name"),
		/**
		 * The value, colour and path names end in an underscore so an index or "name" can be
		 * appended, as in "value_0", "value_0_x", "color_2" or "path_name".
		 */
		METRIC_VALUE("value_"),
		METRIC_VALUE_COLOR("color_"),
		METRIC_PATH("path_"),
		IMAGE_WIDTH("image_width");

		private final String svgParameterName;

		ESvgTemplatePlaceholder(String svgParameterName) {
			this.svgParameterName = svgParameterName;
		}
	}

	/** The name of the SVG template file to use. */
	private static final String METRIC_BADGE_TEMPLATE_NAME = "metric-badge-template.svg";

	/** Shown string instead of a value if the metric has no value. */
	private static final String NA = "N/A";

	/** Defines space next to text. */
	private static final int MARGIN_SIZE = 12;

	/**
	 * Segments start at startPositionX, the name segment's width, and imageWidth grows by each
	 * segment's width. When the most frequent colour is UNKNOWN, one "N/A" segment is drawn at
	 * index 0. Otherwise every colour with a nonzero count gets a segment whose index is that
	 * colour's position in ETrafficLightColor.values(), so indexes can skip numbers. For example,
	 * 3 of one colour and 1 of another in an assessment of size 4 give shares of 0.75 and 0.25.
	 */
	private void computeMultiValueReplacements(MetricAssessment metricAssessment, int startPositionX) {
		Assessment assessment = (Assessment) metricAssessment.getValue();
		int imageWidth = startPositionX;
		if (assessment.getMostFrequentColor().equals(ETrafficLightColor.UNKNOWN)) {
			imageWidth += setupBadgeSegment(imageWidth, 0, ETrafficLightColor.UNKNOWN, NA);
		} else {
			for (int i = 0; i < ETrafficLightColor.values().length; i++) {
				ETrafficLightColor color = ETrafficLightColor.values()[i];
				if (assessment.getColorFrequency(color) > 0) {
					// The cast to double keeps the integer division from truncating the share to
					// 0.
					double relativeValue = assessment.getColorFrequency(color) / (double) assessment.getSize();
					String displayText = StringUtils.formatAsPercentage(relativeValue);
					imageWidth += setupBadgeSegment(imageWidth, i, color, displayText);
				}
			}
		}
		putPlaceholderValue(ESvgTemplatePlaceholder.IMAGE_WIDTH.svgParameterName, String.valueOf(imageWidth));
	}

	/**
	 * Writes a segment's text, colour, text centre and rectangle, and returns its width so the
	 * caller can advance x.
	 */
	private int setupBadgeSegment(int imageWidth, int valueIndex, ETrafficLightColor color, String displayText) {
		computeValueReplacement(displayText, color, valueIndex);
		int textWidth = BadgeCreatorBase.computeTextWidth(displayText);
		int rectangleWidth = textWidth + MARGIN_SIZE;
		putPlaceholderValue(ESvgTemplatePlaceholder.METRIC_VALUE.svgParameterName + valueIndex + "_x",
				String.valueOf(imageWidth + Math.ceil(rectangleWidth / 2)));
		putPlaceholderValue(ESvgTemplatePlaceholder.METRIC_PATH.svgParameterName +
						valueIndex, svgRectanglePath(imageWidth, rectangleWidth));
		return rectangleWidth;
	}

	/**
	 * Ratio metrics are shown as a percentage, timestamps as a UI date string, and every other
	 * type as its formatted text. The single segment always uses index 0 and takes its colour from
	 * the rating.
	 */
	private void computeSingleValueReplacements(MetricAssessment metricAssessment, int startPositionX) {
		String metricStringValue;
		switch (metricAssessment.getType()) {
			case NUMERIC:
				if (metricAssessment.getProperties().contains(EMetricProperty.RATIO_METRIC)) {
					metricStringValue = StringUtils.formatAsPercentage((Double) metricAssessment.getValue());
				} else {
					metricStringValue = metricAssessment.getFormattedTextValue();
				}
				break;
			case TIMESTAMP:
				metricStringValue = DateUtils.getUiFormattedDateString((Long) metricAssessment.getValue());
				break;
			default:
				metricStringValue = metricAssessment.getFormattedTextValue();
				break;
		}
		int textWidth = BadgeCreatorBase.computeTextWidth(metricStringValue);
		int rectangleWidth = textWidth + MARGIN_SIZE;
		putPlaceholderValue(ESvgTemplatePlaceholder.METRIC_VALUE.svgParameterName + "0_x", String.valueOf(startPositionX + Math.ceil(rectangleWidth / 2)));
		putPlaceholderValue(ESvgTemplatePlaceholder.METRIC_PATH.svgParameterName + "0", svgRectanglePath(startPositionX, rectangleWidth));
		// The image ends at the right edge of the single value rectangle.
		putPlaceholderValue(ESvgTemplatePlaceholder.IMAGE_WIDTH.svgParameterName, String.valueOf(startPositionX + rectangleWidth));

		computeValueReplacement(metricStringValue, metricAssessment.getRating(), 0);
	}

	/**
	 * Writes "color_<index>" as the colour's hex value and "value_<index>" as the shown text.
	 */
	private void computeValueReplacement(String metricStringValue, ETrafficLightColor color, Integer index) {
		putReplacement(ESvgTemplatePlaceholder.METRIC_VALUE_COLOR, index.toString(), color.getHexValue());
		putReplacement(ESvgTemplatePlaceholder.METRIC_VALUE, index.toString(), metricStringValue);
	}

	private void putReplacement(ESvgTemplatePlaceholder placeholder, String replacement) {
		putReplacement(placeholder, "", replacement);
	}

	private void putReplacement(ESvgTemplatePlaceholder placeholder, String suffix, String replacement) {
		putPlaceholderValue(placeholder.svgParameterName + suffix, replacement);
	}

	@Override
	protected void putPlaceholderValues(MetricAssessment metricAssessment) {
		// The name segment spans x 0 to nameWidth, and nameWidth becomes the start x of the value
		// segments.
		int nameWidth = BadgeCreatorBase.computeTextWidth(metricAssessment.getMetricName()) + MARGIN_SIZE;
		putReplacement(ESvgTemplatePlaceholder.METRIC_NAME, metricAssessment.getMetricName());
		// The int cast keeps "name_x" free of a decimal part; for example, a width of 61 gives 30.
		putReplacement(ESvgTemplatePlaceholder.METRIC_NAME, "_x", String.valueOf((int) Math.ceil(nameWidth / 2)));
		putReplacement(ESvgTemplatePlaceholder.METRIC_PATH, "name", svgRectanglePath(0, nameWidth));

		// Only ASSESSMENT metrics are split into coloured segments; every other type shows one
		// value.
		if (metricAssessment.getType().equals(EMetricValueType.ASSESSMENT)) {
			computeMultiValueReplacements(metricAssessment, nameWidth);
		} else {
			computeSingleValueReplacements(metricAssessment, nameWidth);
		}
	}

	@Override
	protected String getTemplateName(MetricAssessment assessment) {
		// Every badge uses the same template, whatever the assessment.
		return METRIC_BADGE_TEMPLATE_NAME;
	}

}
