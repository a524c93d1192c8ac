package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A class for imported reports, i.e. raw results that should be further processed (into e.g. coverage).
 */
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<List<String>> {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The uniform path prefix that indicates that this is the payload of a raw report. */
	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";

	/** The actual data to import */
	private final List<String> reports;

	/** The prefix to add to all paths in the reports. */
	private final String pathPrefix;

	/** The type of the report that should be created from the raw data. */
	private final String reportFormat;

	/** Constructor */
	public ExternalAnalysisImportInfoReport(List<String> reports, String pathPrefix, String reportFormat) {
		// The path is the marker prefix plus an MD5 digest of the reports. Identical report lists
		// therefore get the same path, and isRawReportPath recognizes it by the prefix. Reports
		// are not copied, so later changes do not update the path.
		super(RAW_REPORTS_PATH_PREFIX + Digester.createMD5Digest(reports));
		this.reports = reports;
		this.reportFormat = reportFormat;
		// A null prefix becomes empty, so getPathPrefix never returns null.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getData() {
		return reports;
	}

	/** Returns the prefix that should be added to all paths in the report. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Returns the type of the report that should be created from the raw data. */
	public String getReportFormat() {
		return reportFormat;
	}

	/** Returns true if the given path is for a raw report. */
	public static boolean isRawReportPath(String uniformPath) {
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

}
