package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ExternalAnalysisImportInfo} class for raw, unparsed reports. These
 * need to be parsed into regular {@link ExternalAnalysisResultReport}s.
 */
public class ExternalAnalysisImportInfoReport
		extends ExternalAnalysisImportInfo<List<String>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Prefix used for uniform paths for this class. This is used to ensure that
	 * no other uniform path can match this pattern and clash with the uniform
	 * path.
	 */
	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";

	/** The unparsed contents of the report. */
	private final List<String> reports;

	/** @see ExternalReportInput#getPathPrefix() */
	private final String pathPrefix;

	/** @see ExternalReportInput#getReportFormat() */
	private final String reportFormat;

	/**
	 * Creates a new instance. The uniform path is automatically set to a path
	 * only matching instances of this class.
	 */
	public ExternalAnalysisImportInfoReport(List<String> reports, String pathPrefix,
			String reportFormat) {
		// The path is the prefix followed by an MD5 digest of the report contents. Equal report
		// lists get the same path, and isRawReportPath can recognise it.
		super(RAW_REPORTS_PATH_PREFIX + Digester.createMD5Digest(reports));
		// Not copied; getData returns this same list.
		this.reports = reports;
		this.reportFormat = reportFormat;
		// A null prefix becomes the empty string, while reportFormat is kept as given and may be
		// null.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
	}

	@Override
	public List<String> getData() {
		return reports;
	}


	/** Returns the path prefix for handling the raw report traces. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	public String getReportFormat() {
		return reportFormat;
	}


	@Override
	public ExternalAnalysisResultReport createAnalysisResult() {
		// Always throws; raw reports are only consumed after parsing.
		throw new UnsupportedOperationException(
				"This method should never be called. Raw reports need to be parsed into regular reports instead.");
	}

	/** Returns if the given uniform path marks a raw reports input. */
	public static boolean isRawReportPath(String uniformPath) {
		// A null path throws a NullPointerException.
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

}
