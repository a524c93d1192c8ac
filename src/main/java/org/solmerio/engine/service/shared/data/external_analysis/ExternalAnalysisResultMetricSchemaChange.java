package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/** {@link ExternalAnalysisResult} for changes of the metric schema. */
public class ExternalAnalysisResultMetricSchemaChange extends ExternalAnalysisResult<List<MetricSchemaChangeEntry>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final List<MetricSchemaChangeEntry> data;

	/** Constructor. */
	public ExternalAnalysisResultMetricSchemaChange(List<MetricSchemaChangeEntry> data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return data;
	}
}
