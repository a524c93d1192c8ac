package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestwiseCoverageArtifactUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all coverage report parsers.
 */
public abstract class CoverageReportParserBase extends ReportParserBase {

	/**
	 * Helper to build up the coverage data.
	 * <p>
	 * The following fields have lifecycle "per report".
	 */
	private CoverageInfoRetriever coverageInfoRetriever;

	/** {@inheritDoc} */
	@Override
	protected void resetState() {
		// A new retriever per report keeps coverage from an earlier report out of this one.
		// parseReport relies on this having run, since the field is null before.
		coverageInfoRetriever = createCoverageInfoRetriever();
	}

	/**
	 * Creates the {@link CoverageInfoRetriever}. This method allows to overwrite
	 * the CoverageInfoRetriever or perform some preparation if necessary.
	 */
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		// Called once per report from resetState. Subclasses may return a prepared or specialised
		// retriever instead.
		return new CoverageInfoRetriever();
	}

	/**
	 * Parses a coverage report
	 *
	 * @param report     the coverage report
	 * @param reportPath the relative file path of the report in the upload zip, or
	 *                   empty if not given
	 */
	@Override
	public final void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// The report path is not used. All data goes into the current report's retriever, and
		// subclasses implement only parseCoverageReport because this method is final.
		parseCoverageReport(report, coverageInfoRetriever);
	}

	/**
	 * Parses a coverage report into the given helper.
	 *
	 * @param coverageInfoRetriever The helper to collect the coverage info
	 */
	protected abstract void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException;

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Only report paths that resolve to a Melnevo path get an entry here. All others are
		// dropped for every coverage kind.
		Map<String, String> pathInMelnevoToPathInReport = getPathMapping(coverageInfoRetriever.getAllPaths());
		Set<String> nonExistentPaths = new HashSet<>();
		// Line coverage must be built first. It is the only step that checks each mapped path for
		// an existing file and fills nonExistentPaths.
		List<ExternalAnalysisImportInfo<?>> importInfos = createLineCoverageImportInfos(
				coverageInfoRetriever.getAllLineCoverage(), pathInMelnevoToPathInReport, nonExistentPaths);

		// Removing through the key set view changes the mapping itself, so the probe and testwise
		// steps below never see paths without a file.
		pathInMelnevoToPathInReport.keySet().removeAll(nonExistentPaths);

		importInfos.addAll(
				createProbeCoverageImportInfos(coverageInfoRetriever.getAllProbeCoverage(), pathInMelnevoToPathInReport));
		importInfos.addAll(createTestwiseCoverageImportInfos(coverageInfoRetriever.getAllTestwiseCoverage(),
				pathInMelnevoToPathInReport));
		return new ExternalAnalysisImportInfos(importInfos);
	}

	/**
	 * Creates line coverage import info, collecting all non existing paths to
	 * prevent creation of probe/testwise coverage for those paths
	 */
	private List<ExternalAnalysisImportInfo<?>> createLineCoverageImportInfos(
			Map<String, LineCoverageInfo> lineCoverageData, Map<String, String> pathInMelnevoToPathInReport,
			Set<String> nonExistentPaths) throws StorageException {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		// This loops over the mapped paths, not the line data, so a path with only probe or
		// testwise data is still checked for existence here.
		for (String pathInMelnevo : pathInMelnevoToPathInReport.keySet()) {
			TokenElementInfo tokenElement = getTokenElementInfo(pathInMelnevo);
			if (tokenElement == null) {
				getLogger().warn("Ignored coverage for non-existent file: " + pathInMelnevo);
				nonExistentPaths.add(pathInMelnevo);
				continue;
			}
			String pathInReport = pathInMelnevoToPathInReport.get(pathInMelnevo);
			LineCoverageInfo lineCoverage = lineCoverageData.get(pathInReport);
			if (lineCoverage != null) {
				// The hook may change lineCoverage in place before it is wrapped into the import
				// info.
				adjustCoverageToEntities(tokenElement, lineCoverage);
				importInfos.add(new ExternalAnalysisImportInfoLineCoverage(pathInMelnevo, lineCoverage));
			}
		}
		return importInfos;
	}

	/** Creates probe coverage import info from all collected data. */
	private static List<ExternalAnalysisImportInfo<?>> createProbeCoverageImportInfos(
			Map<String, ProbeCoverageInfo> probeCoverageData, Map<String, String> pathInMelnevoToPathInReport) {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		for (String pathInMelnevo : pathInMelnevoToPathInReport.keySet()) {
			String pathInReport = pathInMelnevoToPathInReport.get(pathInMelnevo);
			ProbeCoverageInfo probeCoverage = probeCoverageData.get(pathInReport);
			if (probeCoverage != null) {
				importInfos.add(new ExternalAnalysisImportInfoProbeCoverage(pathInMelnevo, probeCoverage));
			}
		}
		return importInfos;
	}

	/**
	 * Transforms the testwise coverage data so that its file paths are in the form
	 * melnevo expects.
	 */
	private static List<ExternalAnalysisImportInfo<?>> createTestwiseCoverageImportInfos(
			Map<String, MultiFileRangeCoverageInfo> testwiseCoverageData, Map<String, String> pathInMelnevoToPathInReport) {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();

		for (MultiFileRangeCoverageInfo multiFileRangeCoverageInfo : testwiseCoverageData.values()) {
			// Every mapped path is renamed in every test's data. The renaming must finish before
			// the import infos are built below.
			for (String pathInMelnevo : pathInMelnevoToPathInReport.keySet()) {
				String pathInReport = pathInMelnevoToPathInReport.get(pathInMelnevo);
				multiFileRangeCoverageInfo.changeFilePath(pathInReport, pathInMelnevo);
			}
		}

		for (Map.Entry<String, MultiFileRangeCoverageInfo> testwiseCoverageEntry : testwiseCoverageData.entrySet()) {
			// The map key is the test's name. It gets the testwise artifact prefix to form the
			// uniform path.
			String testUniformPath = TestwiseCoverageArtifactUtils
					.addTestwiseCoverageArtifactPrefix(testwiseCoverageEntry.getKey());
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo = testwiseCoverageEntry.getValue();
			importInfos.add(new ExternalAnalysisImportInfoMultiFileRangeCoverage(testUniformPath, multiFileRangeCoverageInfo));
		}
		return importInfos;
	}

	/**
	 * Returns the optimal mapping for a list of paths (relative, &lt;unknown
	 * format&gt;). The optimal mapping is a mapping from resource Paths known by
	 * Melnevo to the original reportPaths provided in coverage data.
	 */
	private Map<String, String> getPathMapping(Collection<String> reportPaths) throws StorageException {
		Map<String, String> pathInMelnevoToPathInReport = new HashMap<>();

		for (String reportPath : reportPaths) {
			Optional<String> pathInMelnevo = resolvePath(reportPath);
			if (!pathInMelnevo.isPresent()) {
				continue;
			}

			// Several report paths may resolve to the same Melnevo path, and only one of them is
			// kept.
			if (pathInMelnevoToPathInReport.containsKey(pathInMelnevo.get())) {
				String existingMappedPath = pathInMelnevoToPathInReport.get(pathInMelnevo.get());
				if (isBetterPathMapping(reportPath.toLowerCase(), pathInMelnevo.get(), existingMappedPath)) {
					pathInMelnevoToPathInReport.put(pathInMelnevo.get(), reportPath);
				}
			} else {
				pathInMelnevoToPathInReport.put(pathInMelnevo.get(), reportPath);
			}
		}
		return pathInMelnevoToPathInReport;
	}

	/** @return true if the candidate-mapping is better */
	private static boolean isBetterPathMapping(String lowerCasedReportPath, String pathInMelnevo,
			String existingMappedPath) {
		// prefer the mapping with the most related path
		int existingSuffixLength = StringUtils
				.longestCommonSuffix(existingMappedPath.toLowerCase(), pathInMelnevo.toLowerCase()).length();
		int candidateSuffixLength = StringUtils
				.longestCommonSuffix(lowerCasedReportPath, pathInMelnevo.toLowerCase()).length();
		// The candidate wins on a strictly longer common suffix. On equal suffix lengths it wins
		// only if strictly shorter, e.g. "a/Foo.java" (10 characters) replaces "src/a/Foo.java"
		// (14); equal lengths keep the existing one.
		if (existingSuffixLength != candidateSuffixLength) {
			return candidateSuffixLength > existingSuffixLength;
		}

		// prefer the shortest mapping
		return lowerCasedReportPath.length() < existingMappedPath.length();
	}

	/**
	 * Allows to adjust the coverage data to the content of a file. The default
	 * implementation is a no-op. Can be overwritten by subclasses if they want to
	 * adjust the reported coverage.
	 */
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// default: no-op
	}
}
