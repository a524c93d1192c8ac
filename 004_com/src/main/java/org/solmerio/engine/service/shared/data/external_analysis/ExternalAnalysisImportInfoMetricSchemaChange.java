/*
 * Carries a list of metric schema change entries for import under a uniform path. The list is
 * copied on construction and read back through getData, so the info keeps its own set of entries.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A class for import of externally gathered metric changes.
 */
public class ExternalAnalysisImportInfoMetricSchemaChange
		extends ExternalAnalysisImportInfo<List<MetricSchemaChangeEntry>> {

	private static final long serialVersionUID = 1L;

	/** The actual data to import */
	private final List<MetricSchemaChangeEntry> metricChanges;

	/** Constructor */
	public ExternalAnalysisImportInfoMetricSchemaChange(String uniformPath,
			List<MetricSchemaChangeEntry> metricChanges) {
		super(uniformPath);
		// A new ArrayList is built so that later adds or removes on the caller's list do not reach
		// this info. The entries themselves are shared, not copied.
		this.metricChanges = new ArrayList<MetricSchemaChangeEntry>(metricChanges);
	}

	/** {@inheritDoc} */
	@Override
	public List<MetricSchemaChangeEntry> getData() {
		return CollectionUtils.asUnmodifiable(metricChanges);
	}
}
