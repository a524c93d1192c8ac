package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;

/** {@link ExternalAnalysisResult} for findings. */
public class ExternalAnalysisResultFindings extends ExternalAnalysisResult<List<IndexFinding>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final List<IndexFinding> data;

	/** Constructor. */
	public ExternalAnalysisResultFindings(List<IndexFinding> data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public List<IndexFinding> getData() {
		return data;
	}
}
