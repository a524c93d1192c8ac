/*
 * Holds name-value metric pairs for one element under its uniform path. createAnalysisResult turns
 * them into an ExternalAnalysisResultMetrics, and the pairs are taken into a new PairList at
 * construction.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A class for import of externally gathered metrics information
 */
public class ExternalAnalysisImportInfoMetrics extends ExternalAnalysisImportInfo<PairList<String, Serializable>> {

	private static final long serialVersionUID = 1L;

	/** The metrics to import */
	private final PairList<String, Serializable> metrics;

	/** Constructor */
	public ExternalAnalysisImportInfoMetrics(String uniformPath, PairList<String, Serializable> metrics) {
		super(uniformPath);
		this.metrics = new PairList<String, Serializable>(metrics);
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Serializable> getData() {
		// Returns the held PairList itself, so any change a caller makes through it also affects
		// what createAnalysisResult receives later.
		return metrics;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultMetrics createAnalysisResult() {
		return new ExternalAnalysisResultMetrics(metrics);
	}
}
