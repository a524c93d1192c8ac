package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/** {@link ExternalAnalysisResult} for process steps. */
public class ExternalAnalysisResultProcessStepInfo extends ExternalAnalysisResult<ExternalProcessStepInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final ExternalProcessStepInfo data;

	/** Constructor. */
	public ExternalAnalysisResultProcessStepInfo(ExternalProcessStepInfo data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalProcessStepInfo getData() {
		return data;
	}
}
