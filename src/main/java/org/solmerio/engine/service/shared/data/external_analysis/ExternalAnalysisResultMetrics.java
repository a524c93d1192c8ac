package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.PairList;

/** {@link ExternalAnalysisResult} for metric values by partition. */
public class ExternalAnalysisResultMetrics extends ExternalAnalysisResult<PairList<String, Serializable>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final PairList<String, Serializable> data;

	/** Constructor. */
	public ExternalAnalysisResultMetrics(PairList<String, Serializable> data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Serializable> getData() {
		return data;
	}
}
