package com.melnevo.service.metrics.assessment;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.melnevo.index.metrics.assessment.ETrend;

/**
 * The assessment of a metric value against its threshold: the value, its rating, its deviation from the
 * first threshold and its trend.
 */
@ExportToJavaScript
public class MetricAssessment {

	/** The name of the metric. */
	private final String metricName;

	/** The description of the assessment, e.g. why the metric is unavailable; may be null. */
	private final String description;

	/** The type of the value. */
	private final EMetricValueType type;

	/** The aggregation of the metric; may be null. */
	private final MetricDirectorySchemaEntry.EAggregation aggregation;

	/** The properties of the metric. */
	private final EnumSet<EMetricProperty> properties;

	/** The value; null if there is none. */
	private final Object value;

	/** The value as shown. */
	private final String formattedTextValue;

	/** The value as it can be parsed again. */
	private final String parseableValue;

	/** The deviation of the value from the first threshold; null if there is none. */
	private final Double deviationFromThreshold;

	/** The trend of the value. */
	private final ETrend trend;

	/** The rating. */
	private final ETrafficLightColor rating;

	/** The change of the value in the trend, as shown. */
	private final String trendDeltaText;

	/** Whether the metric has a value. */
	private final boolean valuePresent;

	/** The threshold the value was assessed with. */
	private final EvaluatedMetricThreshold threshold;

	/** Constructor. */
	public MetricAssessment(String metricName, String description, EMetricValueType type,
			MetricDirectorySchemaEntry.EAggregation aggregation, EnumSet<EMetricProperty> properties,
			Optional<?> value, String formattedTextValue, String parseableValue, Double deviationFromThreshold,
			ETrend trend, ETrafficLightColor rating, String trendDeltaText, boolean valuePresent,
			EvaluatedMetricThreshold threshold) {
		this.metricName = metricName;
		this.description = description;
		this.type = type;
		this.aggregation = aggregation;
		this.properties = properties;
		this.value = value.orElse(null);
		this.formattedTextValue = formattedTextValue;
		this.parseableValue = parseableValue;
		this.deviationFromThreshold = deviationFromThreshold;
		this.trend = trend;
		this.rating = rating;
		this.trendDeltaText = trendDeltaText;
		this.valuePresent = valuePresent;
		this.threshold = threshold;
	}

	/** Constructor for the assessment of the value of the metric of a schema entry. */
	public MetricAssessment(MetricDirectorySchemaEntry entry, IMetricValue<?> value, ETrafficLightColor rating,
			double deviationFromThreshold, ETrend trend, String trendDeltaText, EvaluatedMetricThreshold threshold) {
		this(entry.getName(), null, entry.getValueType(), null, entry.getProperties(),
				Optional.ofNullable(value.getRawValue()), value.toDisplayText(), value.toParseableString(),
				deviationFromThreshold, trend, rating, trendDeltaText, value.isValuePresent(), threshold);
	}

	/** Constructor for the assessment of a metric value. */
	public MetricAssessment(IMetricValue<?> value, ETrafficLightColor rating, Double deviationFromThreshold,
			ETrend trend, String trendDeltaText, EvaluatedMetricThreshold threshold) {
		this(value.getSchemaEntry().getName(), null, value.getValueType(), null, value.getSchemaEntry().getProperties(),
				Optional.ofNullable(value.getRawValue()), value.toDisplayText(), value.toParseableString(),
				deviationFromThreshold, trend, rating, trendDeltaText, value.isValuePresent(), threshold);
	}

	/** Returns the name of the metric. */
	public String getMetricName() {
		return metricName;
	}

	/** Returns the type of the value. */
	public EMetricValueType getType() {
		return type;
	}

	/** Returns the properties of the metric. */
	public EnumSet<EMetricProperty> getProperties() {
		return properties;
	}

	/** Returns the value; null if there is none. */
	public Object getValue() {
		return value;
	}

	/** Returns the value as shown. */
	public String getFormattedTextValue() {
		return formattedTextValue;
	}

	/** Returns the rating. */
	public ETrafficLightColor getRating() {
		return rating;
	}
}
