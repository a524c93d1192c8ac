package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

/** {@link ExternalAnalysisResult} for raw reports. */
public class ExternalAnalysisResultReport extends ExternalAnalysisResult<List<String>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final List<String> data;

	/** Constructor. */
	public ExternalAnalysisResultReport(List<String> data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getData() {
		return data;
	}
}
