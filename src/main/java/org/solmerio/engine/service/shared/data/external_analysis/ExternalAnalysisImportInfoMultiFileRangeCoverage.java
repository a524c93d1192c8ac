package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/**
 * {@link ExternalAnalysisImportInfo} class for
 * {@link MultiFileRangeCoverageInfo}s.
 */
public class ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The information about which regions are covered with which tests by which
	 * test in which file.
	 */
	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	/**
	 * Create a new instance.
	 * 
	 * @param testUniformPath
	 *            the uniform path of the test that was executed. this is not
	 *            the file the coverage is for, but the file of the test the
	 *            coverage info comes from.
	 */
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(
			String testUniformPath, MultiFileRangeCoverageInfo coverageProbeInfo) {
		// The key is the test's path, not the path of any covered file, so lookups by uniform path
		// find this info under the test.
		super(testUniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultMultiFileRangeCoverage createAnalysisResult() {
		// The stored coverage is passed on unchanged and without a copy.
		return new ExternalAnalysisResultMultiFileRangeCoverage(coverageProbeInfo);
	}

}
