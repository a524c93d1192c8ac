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
import java.util.stream.Collectors;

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
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for {@link IReportParser}s parsing coverage. */
public abstract class CoverageReportParserBase extends ReportParserBase {

	/** Is initialized fresh for each parse() call. */
	private CoverageInfoRetriever coverageInfoRetriever;

	@Override
	protected void resetState() {
		// A new retriever per parse keeps coverage from an earlier report out of this one.
		coverageInfoRetriever = new CoverageInfoRetriever();
	}

	/**
	 * This implementation parses the sources via
	 * {@link #parseCoverageReport(String, CoverageInfoRetriever)} and stores them in the
	 * {@link CoverageInfoRetriever}.
	 */
	@Override
	public final void parseReport(String report, Optional<String> ignored) throws ReportParserException {
		// Relies on parse() having called resetState first; before that the retriever is null.
		parseCoverageReport(report, coverageInfoRetriever);
	}

	/**
	 * Parses the content of the coverage report and stores it in
	 * the {@link CoverageInfoRetriever}.
	 */
	protected abstract void parseCoverageReport(String report, CoverageInfoRetriever retriever)
			throws ReportParserException;

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		CaseInsensitiveMap<LineCoverageInfo> lineCoverageData = coverageInfoRetriever.getAllLineCoverage();
		CaseInsensitiveMap<ProbeCoverageInfo> probeCoverageData = coverageInfoRetriever.getAllProbeCoverage();
		Map<String, MultiFileRangeCoverageInfo> testwiseCoverageData = coverageInfoRetriever.getAllTestwiseCoverage();

		// The union of line, probe and testwise paths lets each report path be resolved once.
		Set<String> reportPaths = new HashSet<>(lineCoverageData.keySet());
		reportPaths.addAll(probeCoverageData.keySet());
		// Testwise coverage is keyed by test id, so its file paths are taken from inside each
		// test's coverage.
		reportPaths.addAll(testwiseCoverageData.values().stream().flatMap(v -> v.getCoverage().keySet().stream())
				.collect(Collectors.toList()));
		// Report paths that cannot be resolved are dropped, and when several resolve to one
		// uniform path only one is kept.
		Map<String, String> pathInMelnevoToPathInReport = getPathMapping(reportPaths);

		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();

		for (String pathInMelnevo : pathInMelnevoToPathInReport.keySet()) {
			TokenElementInfo tokenElement = getTokenElementInfo(pathInMelnevo);
			// Skipped paths also keep their report path inside the testwise coverage, since the
			// rewrite below is not reached.
			if (tokenElement == null) {
				getLogger().warn("Ignored coverage for non-existent file: " + pathInMelnevo);
				continue;
			}
			String pathInReport = pathInMelnevoToPathInReport.get(pathInMelnevo);
			// The maps are case-insensitive, so the lower-cased report path still finds its entry.
			LineCoverageInfo lineCoverage = lineCoverageData.get(pathInReport);
			if (lineCoverage != null) {
				// The subclass hook runs before the info is added, so its adjustments are part of
				// the upload.
				adjustCoverageToEntities(tokenElement, lineCoverage);
				importInfos.add(new ExternalAnalysisImportInfoLineCoverage(pathInMelnevo, lineCoverage));
			}

			ProbeCoverageInfo probeCoverage = probeCoverageData.get(pathInReport);
			if (probeCoverage != null) {
				importInfos.add(new ExternalAnalysisImportInfoProbeCoverage(pathInMelnevo, probeCoverage));
			}

			// Rewrites the report path to the uniform path in every test's coverage; this must
			// finish before the loop below emits them.
			for (String testExternalId : testwiseCoverageData.keySet()) {
				MultiFileRangeCoverageInfo multiFileRangeCoverageInfo = testwiseCoverageData.get(testExternalId);
				if (multiFileRangeCoverageInfo != null) {
					multiFileRangeCoverageInfo.changeFilePath(pathInReport, pathInMelnevo);
				}
			}
		}

		// Testwise infos are added once per test, after all paths are rewritten, under the
		// prefixed test artifact path.
		for (Map.Entry<String, MultiFileRangeCoverageInfo> testwiseCoverageEntry : testwiseCoverageData.entrySet()) {
			String testUniformPath = TestwiseCoverageArtifactUtils
					.addTestwiseCoverageArtifactPrefix(testwiseCoverageEntry.getKey());
			importInfos.add(new ExternalAnalysisImportInfoMultiFileRangeCoverage(testUniformPath,
					testwiseCoverageEntry.getValue()));
		}

		return new ExternalAnalysisImportInfos(importInfos);
	}

	/**
	 * Finds the correct uniform path (in this Melnevo instance) for each path (lower-cased) in the given report.
	 * Returns a map from uniform path to the (lower-cased) path in the report.
	 */
	private Map<String, String> getPathMapping(Collection<String> reportPaths) throws StorageException {
		Map<String, String> pathInMelnevoToPathInReport = new HashMap<>();
		for (String lowerCasedPathInReport : reportPaths) {
			Optional<String> pathInMelnevo = resolvePath(lowerCasedPathInReport);
			if (!pathInMelnevo.isPresent()) {
				continue;
			}
			// On a conflict the existing mapping is kept unless the candidate wins by
			// isBetterPathMapping.
			if (pathInMelnevoToPathInReport.containsKey(pathInMelnevo.get())) {
				String existingMappedPath = pathInMelnevoToPathInReport.get(pathInMelnevo.get());
				if (isBetterPathMapping(lowerCasedPathInReport, pathInMelnevo.get(), existingMappedPath)) {
					pathInMelnevoToPathInReport.put(pathInMelnevo.get(), lowerCasedPathInReport);
				}
			} else {
				pathInMelnevoToPathInReport.put(pathInMelnevo.get(), lowerCasedPathInReport);
			}
		}
		return pathInMelnevoToPathInReport;
	}

	/**
	 * Multiple reported paths may map to the same uniform path. In that case this determines which reported path is
	 * the better match, so that results are deterministic.
	 *
	 * @param lowerCasedReportPath The candidate path from the coverage report trying to replace the current best mapping
	 * @param pathInMelnevo      the path in Melnevo both reported paths map to
	 * @param existingMappedPath   the current best mapping from a path in the coverage report to pathInMelnevo
	 * @return true if lowerCasedReportPath should replace existingMappedPath as best mapping, false if it should not
	 */
	private static boolean isBetterPathMapping(String lowerCasedReportPath, String pathInMelnevo,
			String existingMappedPath) {
		// Pick the path that has a longer common suffix with the path in Melnevo.
		int existingSuffixLength = StringUtils
				.longestCommonSuffix(existingMappedPath.toLowerCase(), pathInMelnevo.toLowerCase()).length();
		// Both sides are lower-cased, so case differences do not shorten the suffix. Example: for
		// "src/a/Foo.java", "build/src/a/foo.java" shares 14 chars and beats "b/foo.java" with 9.
		int candidateSuffixLength = StringUtils
				.longestCommonSuffix(lowerCasedReportPath, pathInMelnevo.toLowerCase()).length();
		// If suffix and length are both equal, the existing mapping stays.
		if (existingSuffixLength != candidateSuffixLength) {
			return candidateSuffixLength > existingSuffixLength;
		}

		// If the common suffixes are both the same length, pick the shorter one
		return lowerCasedReportPath.length() < existingMappedPath.length();
	}

	/**
	 * Adjusts the given {@link LineCoverageInfo} to the entities of the given {@link TokenElementInfo}.
	 */
	@SuppressWarnings("unused")
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// do nothing per default
	}
}
