/*
 * Keeps a list of metric schema change entries for one uniform path and turns it into an
 * ExternalAnalysisResultMetricSchemaChange.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ExternalAnalysisImportInfo} class for {@link MetricSchemaChangeEntry}.
 */
public class ExternalAnalysisImportInfoMetricSchemaChange
		extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	private final List<MetricSchemaChangeEntry> metricChanges;

	public ExternalAnalysisImportInfoMetricSchemaChange(String uniformPath,
			List<MetricSchemaChangeEntry> metricChanges) {
		super(uniformPath);
		// The copy keeps the caller's order and duplicates, but later changes to the caller's list
		// no longer reach the stored list.
		this.metricChanges = new ArrayList<>(metricChanges);
	}

	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return CollectionUtils.asUnmodifiable(metricChanges);
	}

	@Override
	public ExternalAnalysisResultMetricSchemaChange createAnalysisResult() {
		// Passes the internal list itself, not the unmodifiable view that getData returns.
		return new ExternalAnalysisResultMetricSchemaChange(metricChanges);
	}

}
