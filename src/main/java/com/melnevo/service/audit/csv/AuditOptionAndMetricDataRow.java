package com.melnevo.service.audit.csv;

import java.util.Comparator;

/**
 * A row of the CSV export of an audit: an analysis option of a quality indicator and its metric value. Rows are
 * ordered by quality indicator, analysis group and option name.
 */
public class AuditOptionAndMetricDataRow implements Comparable<AuditOptionAndMetricDataRow> {

	/** The order of the rows. */
	private static final Comparator<AuditOptionAndMetricDataRow> ORDER = Comparator
			.comparing((AuditOptionAndMetricDataRow row) -> row.qualityIndicator)
			.thenComparing(row -> row.analysisGroup).thenComparing(row -> row.optionName);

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

	/** {@inheritDoc} */
	@Override
	public int compareTo(AuditOptionAndMetricDataRow other) {
		return ORDER.compare(this, other);
	}
}
