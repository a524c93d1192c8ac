package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;

/**
 * A class for import of externally gathered process step information.
 */
public class ExternalAnalysisImportInfoProcessStepInfo extends ExternalAnalysisImportInfo<ExternalProcessStepInfo> {

	private static final long serialVersionUID = 1L;

	/** The actual process info to import */
	private final ExternalProcessStepInfo processInfo;

	/** Constructor */
	public ExternalAnalysisImportInfoProcessStepInfo(String uniformPath, ExternalProcessStepInfo processInfo) {
		super(uniformPath);
		// Kept by reference and never replaced, so getData always returns the exact object passed
		// here.
		this.processInfo = processInfo;
	}

	/** Getter */
	@Override
	public ExternalProcessStepInfo getData() {
		return processInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultProcessStepInfo createAnalysisResult() {
		return new ExternalAnalysisResultProcessStepInfo(processInfo);
	}
}
