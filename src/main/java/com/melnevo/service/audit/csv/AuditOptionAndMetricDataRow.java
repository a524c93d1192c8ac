package com.melnevo.service.audit.csv;

/** A row of the CSV export of an audit: an analysis option of a quality indicator and its metric value. */
public class AuditOptionAndMetricDataRow {

	/** The quality indicator. */
	private final String qualityIndicator;

	/** The analysis group. */
	private final String analysisGroup;

	/** The name of the option. */
	private final String optionName;

	/** The value of the option. */
	private final String optionValue;

	/** The value of the metric. */
	private final Object metricValue;

	/** Constructor. */
	public AuditOptionAndMetricDataRow(String qualityIndicator, String analysisGroup, String optionName,
			String optionValue, Object metricValue) {
		this.qualityIndicator = qualityIndicator;
		this.analysisGroup = analysisGroup;
		this.optionName = optionName;
		this.optionValue = optionValue;
		this.metricValue = metricValue;
	}

	/** Returns the quality indicator. */
	public String getQualityIndicator() {
		return qualityIndicator;
	}

	/** Returns the analysis group. */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/** Returns the name of the option. */
	public String getOptionName() {
		return optionName;
	}

	/** Returns the value of the option. */
	public String getOptionValue() {
		return optionValue;
	}

	/** Returns the value of the metric. */
	public Object getMetricValue() {
		return metricValue;
	}
}
