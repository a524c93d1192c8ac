/*
 * Serves, for one source file, which tests cover which of its lines, grouped by coverage
 * partition. processQuery strips the architecture prefix, rejects recursive requests, answers
 * process artifact paths with an empty map and reads every index 100 ms after the requested time.
 * loadCoverage then fetches offset regions of the file's methods with their covering test entries
 * per partition, swaps those entries for display names from the test details index, turns offsets
 * into start lines using the file's text and, if asked, shifts the lines to a pretty-printed
 * layout. Null comes back when the coverage index yields no result or the file has no content
 * entry.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetUtils;

@ASolmeRioService(id = TestwiseCoverageService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the test coverage data for an element. This may return null if no test coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "LineToTestsMapping", description = "Returns the line coverage data for an element.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "pretty", description = "If this is true, the coverage is adjusted to match a pretty printed version of the code.")
public class TestwiseCoverageService extends ResourceServiceBase {

	/** Maps start lines to the covering tests, grouped by partition. */
	static class LineToTestsMapping extends HashMap<Integer, ListMap<String, String>> {

		/** The serial version UID. */
		private static final long serialVersionUID = 1L;
	}

	/** The service name. */
	public static final String SERVICE_NAME = "testwise-coverage";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// The prefix is stripped first so that the artifact check and all index lookups see the
		// plain path.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);

		// Only a single element is supported, so a recursive request fails with not-found instead
		// of returning aggregated data.
		if (recursive) {
			throw new ServiceNotFoundException("Recursive not supported!");
		}

		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			// An empty map rather than null is returned here.
			return new HashMap<>();
		}

		// Read the coverage state 100 ms after the requested timestamp.
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption.cloneWithNewTimestamp(
				historyAccessOption.getBranchName(), historyAccessOption.getTimestamp() + 100);

		// For example, a request at timestamp 5000 on a branch reads the indices as of 5100 on
		// that same branch.
		return loadCoverage(query, uniformPath, historyAccessOptionPlus100ms);
	}

	/** Loads the coverage data. */
	private Object loadCoverage(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, ServiceNotFoundException, InternalServiceException {
		// Each region is an offset range in the file text, and its map holds the stored test
		// entries per partition.
		PairList<OffsetBasedRegion, ListMap<String, String>> result = loadCoverageData(uniformPath,
				historyAccessOption);
		if (result == null) {
			return null;
		}
		// This rewrites the pairs in place, so the region order stays as loaded, which the
		// index-based pairing in convertToLineBasedRegions relies on.
		translateToTestDetails(result,historyAccessOption);
		TokenElementIndex contentIndex = openContentIndex(uniformPath, historyAccessOption);
		// The element's text is needed to turn offsets into lines, so without it no line mapping
		// can be built and null is returned.
		TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);
		if (elementInfo == null) {
			return null;
		}
		LineToTestsMapping lineBasedCoverage = convertToLineBasedRegions(result, elementInfo);

		// A missing parameter is read as false here, giving lines of the file as stored.
		boolean pretty = query.getBooleanParameter("pretty");
		if (pretty) {
			LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath, historyAccessOption,
					getProjectStorageSystem());
			// The message is handed to the adjuster, which passes it to the logger along with the
			// line it adjusts.
			return adjustCoverageInfo(lineBasedCoverage, adjuster, getLogger(),
					"Adjust testwise coverage information for pretty printed version of file \"" + uniformPath + "\".");
		}

		return lineBasedCoverage;
	}

	/**
	 * Translates the stored test contents of the file to test details that should
	 * be shown to the user.
	 */
	private void translateToTestDetails(PairList<OffsetBasedRegion, ListMap<String, String>> result,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Each pair's map is rebuilt partition by partition and set back with setSecond, leaving
		// the region itself unchanged.
		for (Pair<OffsetBasedRegion, ListMap<String, String>> pair : result) {
			ListMap<String, String> testMap = pair.getSecond();
			ListMap<String, String> testDetailsMap = new ListMap<>();
			for (String partition : testMap.getKeys()) {
				testDetailsMap.addAll(partition,
						convertTestsToTestDetails(partition, testMap.getCollection(partition), historyAccessOption));
			}
			pair.setSecond(testDetailsMap);
		}
	}

	/** Retrieves the test details for {@code values}. */
	private List<String> convertTestsToTestDetails(String partition, List<String> values,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// This runs inside both loops of translateToTestDetails, so the index is opened once per
		// partition of each region.
		TestDetailsIndex testDetailsIndex = openProjectIndex(TestDetailsIndex.class, historyAccessOption);
		// Entries the index returns as null are dropped, so a partition's list of display names
		// can be shorter than its stored test list, or empty.
		return CollectionUtils.filterAndMap(testDetailsIndex.getTestDetails(partition, values), Objects::nonNull,
				t -> t.displayName);
	}

	/** Converts the offset-based coverage regions to line-based ones. */
	private static LineToTestsMapping convertToLineBasedRegions(
			PairList<OffsetBasedRegion, ListMap<String, String>> coverage, TokenElementInfo elementInfo) {
		LineToTestsMapping result = new LineToTestsMapping();
		// All regions are converted in a single call against the element's text; the i-th line
		// region belongs to the i-th coverage pair.
		List<LineBasedRegion> lineBasedRegions = LineOffsetUtils.convertToLineRegions(coverage.extractFirstList(),
				elementInfo.getText());

		for (int i = 0; i < lineBasedRegions.size(); i++) {
			// Only the start line is used as the key, so if two regions start on the same line,
			// the map of the later one replaces the earlier.
			result.put(lineBasedRegions.get(i).getStart(), coverage.getSecond(i));
		}
		return result;
	}

	/**
	 * Adjust coverage information for pretty printing.
	 * 
	 * @param coverageInfo
	 *            coverage information
	 * @param adjuster
	 *            location adjuster
	 * @param logger
	 *            the logger
	 * @return the adjusted coverage information
	 */
	private static LineToTestsMapping adjustCoverageInfo(LineToTestsMapping coverageInfo, LocationAdjuster adjuster,
			ILogger logger, String appendToErrorMessage) {
		// A null mapping passes through as null instead of failing on the loop.
		if (coverageInfo == null) {
			return null;
		}

		LineToTestsMapping adjustedCoverageInfo = new LineToTestsMapping();
		for (Map.Entry<Integer, ListMap<String, String>> pair : coverageInfo.entrySet()) {
			// Only the start of the adjusted region is kept; the partition map is carried over
			// unchanged.
			SimpleRegion start = adjuster.adjustLine(pair.getKey(), logger, appendToErrorMessage);
			adjustedCoverageInfo.put(start.getStart(), pair.getValue());
		}
		return adjustedCoverageInfo;
	}

	/** Loads the covering tests for the element with the given uniform path. */
	private PairList<OffsetBasedRegion, ListMap<String, String>> loadCoverageData(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		TestsToMethodsMapIndex coverageIndex = openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);
		// Every partition the coverage index knows is queried, with no filtering by request
		// parameters.
		Set<String> partitions = new HashSet<>(coverageIndex.getPartitions());
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		// The path is matched exactly, so only methods inside this one file are looked up.
		List<AssociatedMethodInfo> methods = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath));
		// The grouped variant returns one pair per region with its tests kept per partition, which
		// the later steps iterate over.
		return coverageIndex.getAllCoveringTestsForMethodsGrouped(partitions, methods);
	}
}
