/*
 * Wraps one multi-file range coverage info for import. The path given as testUniformPath becomes
 * the info's uniform path, and getData returns the coverage object as it was stored.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/**
 * A class for import of externally gathered multi-file-range coverage info.
 */
public class ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	/** The actual data */
	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	/** Constructor */
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(String testUniformPath,
			MultiFileRangeCoverageInfo coverageProbeInfo) {
		super(testUniformPath);
		// Stored by reference, with no copy taken.
		this.coverageProbeInfo = coverageProbeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageProbeInfo;
	}

}
