/*
 * Answers line coverage requests for a single project path. Recursive requests are rejected, and
 * process artifacts and test executions get an empty result. Other paths get coverage merged from
 * every active partition in LineCoverageIndex. Merging keeps only partitions that hold coverage,
 * stamps the result with the oldest last-update time among them and drops method-accurate data
 * unless it was requested. The merged result is then corrected against the file's token content,
 * returning null when there is none, and can be remapped to pretty-printed code.
 */
package com.melnevo.service.resource;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;

/**
 * Returns the line coverage for a given path.
 */
@ASolmeRioService(id = LineCoverageService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the line coverage data for an element. "
		+ "This may return null if no line coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "LineCoverageInfo", description = "Returns the line coverage data for an element.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", required = false, description = "If this is true, the coverage is adjusted to match a pretty printed version of the code."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LineCoverageService.INCLUDE_METHOD_COVERAGE_PARAMETER_NAME, required = false, description = "If this is true, the coverage will include method-accurate coverage. Defaults to false") })
public class LineCoverageService extends ResourceServiceBase {

	/** Name of the service. */
	public static final String SERVICE_NAME = "test-coverage";

	/**
	 * query parameter for including method accurate coverage data
	 */
	public static final String INCLUDE_METHOD_COVERAGE_PARAMETER_NAME = "include-method-coverage";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
								  HistoryAccessOption historyAccessOption, boolean recursive)
			throws StorageException, ServiceException {
		// The architecture prefix is stripped first, so the path checks and every index lookup
		// below use the plain path.
		uniformPath = ArchitectureMetricsUtils
				.removeArchitecturePathPrefix(uniformPath);
		if (recursive) {
			// Recursive requests are reported as a missing service rather than being processed.
			throw new ServiceNotFoundException("Recursive not supported!");
		}

		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)
				|| TestExecution.isTestExecutionPath(uniformPath)) {
			// we don't have coverage for process artifacts or for test executions
			return new LineCoverageInfo(false);
		}

		return loadCoverage(query, uniformPath, historyAccessOption);
	}

	/** Loads and corrects the coverage. */
	private LineCoverageInfo loadCoverage(HttpQuery query, String uniformPath,
										  HistoryAccessOption historyAccessOption)
			throws StorageException, ServiceException {
		LineCoverageInfo result = loadAndMergeCoverageData(uniformPath, historyAccessOption,
				query.getBooleanParameter(INCLUDE_METHOD_COVERAGE_PARAMETER_NAME));

		// When no partition has coverage, a placeholder with timestamp -1 stands in, so the
		// content check and correction below still run.
		if (result == null) {
			result = new LineCoverageInfo(-1l, false);
		}

		TokenElementIndex contentIndex = openContentIndex(uniformPath,
				historyAccessOption);
		TokenElementInfo elementInfo = contentIndex
				.getValue(uniformPath);
		// The content lookup comes after coverage loading. A path without token content yields
		// null even when coverage data was found.
		if (elementInfo == null) {
			// no content for the file, we report this by returning null
			return null;
		}

		// Coverage is aligned with the file's shallow entities before any pretty-printing
		// adjustment.
		CoverageMetricSynchronizerBase.correctLineCoverage(elementInfo, result,
				elementInfo.getShallowEntities(), true);

		boolean pretty = query.getBooleanParameter("pretty");
		if (pretty) {
			// The adjuster maps locations onto the pretty-printed form of the same file and
			// history state, and the adjusted copy replaces the result.
			LocationAdjuster adjuster = TokenElementService
					.getPrettyPrintingAdjuster(uniformPath, historyAccessOption,
							getProjectStorageSystem());
			return TestCoverageUtils.adjustCoverageInfo(result,
					adjuster, getLogger());
		}

		return result;
	}

	/**
	 * Loads the merged coverage data after applying any filters that dismisses the respective coverage
	 */
	private LineCoverageInfo loadAndMergeCoverageData(String uniformPath, HistoryAccessOption historyAccessOption,
													  boolean includeMethodAccurateCoverage)
			throws StorageException {

		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class,
				historyAccessOption);
		// The partition list comes from an index opened with no history option, unlike the
		// coverage index opened above.
		List<String> partitions = getPartitions();

		// The loop below relies on this list matching partitions position by position, with null
		// where a partition has no coverage for the file.
		List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions,
				uniformPath);

		List<String> partitionsWithCoverage = new ArrayList<>();
		for (int i = 0; i < partitions.size(); i++) {
			if (coverageInfos.get(i) != null) {
				partitionsWithCoverage.add(partitions.get(i));
			}
		}

		if (partitionsWithCoverage.isEmpty()) {
			return null;
		}

		// The timestamp covers every partition holding coverage, including those later dropped by
		// the filter. With p1 (line coverage, updated at 200) and p2 (method-accurate, updated at
		// 100) and the filter off, only p1's data is merged but the timestamp is 100.
		long timestamp = getOldestTimestamp(partitionsWithCoverage, historyAccessOption);
		LineCoverageInfo result = new LineCoverageInfo(timestamp, false);
		for (LineCoverageInfo coverageInfo : coverageInfos) {
			if (coverageInfo != null && shouldBeIncluded(coverageInfo, includeMethodAccurateCoverage)) {
				result.addAll(coverageInfo);
				// The merged flag becomes true only once an included info is method-accurate,
				// which requires includeMethodAccurateCoverage.
				result.setMethodAccurate(result.isMethodAccurate() || coverageInfo.isMethodAccurate());
			}
		}
		return result;
	}

	/**
	 * Determines whether to include the covered relations in the given coverage info
	 * or whether its content is dismissed based on the provided filter
	 */
	private static boolean shouldBeIncluded(LineCoverageInfo coverageInfo, boolean includeMethodAccurateCoverage) {
		// Plain line coverage is always kept; method-accurate coverage only when the caller asked
		// for it.
		return !coverageInfo.isMethodAccurate() || includeMethodAccurateCoverage;
	}

	/**
	 * Returns the timestamp of the oldest partition
	 */
	private long getOldestTimestamp(List<String> partitions, HistoryAccessOption historyAccessOption)
			throws StorageException {

		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);

		// Partitions without a recorded update time are skipped. For values [300, null, 120] the
		// result is 120, and if every value is null it is Long.MAX_VALUE.
		return partitionLastUpdateIndex.getValues(partitions).stream()
				.filter(Objects::nonNull)
				.mapToLong(x -> x).min()
				.orElse(Long.MAX_VALUE);
	}

	/**
	 * Returns the list of active partitions.
	 */
	private List<String> getPartitions() throws StorageException {
		ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex = openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
		return externalAnalysisPartitionIndex.getPartitions();
	}

}
