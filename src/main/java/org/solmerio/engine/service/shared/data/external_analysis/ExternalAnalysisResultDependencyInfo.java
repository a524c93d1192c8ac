package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;

/** {@link ExternalAnalysisResult} for dependency information. */
public class ExternalAnalysisResultDependencyInfo extends ExternalAnalysisResult<ExternalDependencyInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The data. */
	private final ExternalDependencyInfo data;

	/** Constructor. */
	public ExternalAnalysisResultDependencyInfo(ExternalDependencyInfo data) {
		this.data = data;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalDependencyInfo getData() {
		return data;
	}
}
