/*
 * Answers a web query for one element path with the tests that cover each line of that element.
 * The path's architecture prefix is stripped first. Recursive queries are rejected, and process
 * artifacts get an empty map. All other lookups run 100 ms after the requested timestamp. Coverage
 * is loaded as pairs of offset region and partition-to-tests map, and the second half of each pair
 * is rewritten in place to hold test display names. The offsets are then turned into start line
 * numbers using the element's text. If the "pretty" parameter is set, those lines are moved to
 * match the pretty-printed code.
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
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Returns the test coverage data for an element. This may return null if no test coverage is available.
 */
@ASolmeRioService(id = TestwiseCoverageService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the test coverage data for an element. This may return null if no test coverage is " + "available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "LineToTestsMapping", description = "Returns the line coverage data for an element.")
@ASolmeRioServiceParameterDoc(methods = {
		EHttpMethod.GET }, name = "pretty", description = "If this is true, the coverage is adjusted to match a pretty printed version of the code.")
public class TestwiseCoverageService extends ResourceServiceBase {

	/** The service name. */
	public static final String SERVICE_NAME = "testwise-coverage";

	// The prefix is removed before the artifact check, so that check and every later index lookup
	// see the stripped path.
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {

		// Strip the architecture path prefix.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);

		if (recursive) {
			// Recursive requests end in a not-found error instead of gathering coverage for child
			// elements.
			throw new ServiceNotFoundException("Recursive not supported!");
		}

		// Process artifacts have no test coverage.
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			// An empty map, not null, so process artifacts are told apart from elements whose
			// coverage could not be loaded.
			return new HashMap<>();
		}

		// We query everything 100ms after the commit timestamp.
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption.cloneWithNewTimestamp(
				historyAccessOption.getBranchName(), historyAccessOption.getTimestamp() + 100);
		// The shifted option keeps the branch and adds 100 to the timestamp, so a commit at 5000
		// is read as of 5100.
		return loadCoverage(query, uniformPath, historyAccessOptionPlus100ms);
	}

	private Object loadCoverage(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, ServiceNotFoundException, InternalServiceException {
		// A null result means the coverage index had nothing to return, and it reaches the client
		// as null.
		PairList<OffsetBasedRegion, ListMap<String, String>> result = loadCoverageData(uniformPath,
				historyAccessOption);
		if (result == null) {
			return null;
		}

		// This must run before the line conversion, because the mapping built there reuses the
		// very ListMaps that this call swaps in.
		translateToTestDetails(result, historyAccessOption);

		// The element's text is needed to turn character offsets into lines, so an element missing
		// from the content index yields null even when coverage exists.
		TokenElementIndex contentIndex = openContentIndex(uniformPath, historyAccessOption);
		TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);
		if (elementInfo == null) {
			return null;
		}

		LineToTestsMapping lineBasedCoverage = convertToLineBasedRegions(result, elementInfo);

		// Without "pretty", the raw line numbers of the stored source are returned.
		boolean pretty = query.getBooleanParameter("pretty");
		if (pretty) {
			LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath, historyAccessOption,
					getProjectStorageSystem());
			return adjustCoverageInfo(lineBasedCoverage, adjuster, getLogger());
		}
		return lineBasedCoverage;
	}

	/** Translates each test coverage name into the display name of its {@link TestDetails} object */
	private void translateToTestDetails(PairList<OffsetBasedRegion, ListMap<String, String>> result,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Each pair gets a new ListMap with the same partition keys, and setSecond replaces the
		// old one in the shared result list.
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

	private List<String> convertTestsToTestDetails(String partition, List<String> values,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The index is opened again on each call, once per partition of every region, always with
		// the same history option.
		TestDetailsIndex testDetailsIndex = openProjectIndex(TestDetailsIndex.class, historyAccessOption);
		// Tests for which the details index gives null are dropped, so the list of display names
		// can be shorter than the list of test names passed in.
		return CollectionUtils.filterAndMap(testDetailsIndex.getTestDetails(partition, values), Objects::nonNull,
				it -> it.displayName);
	}

	/** Converts the position-based coverage into line-based coverage. */
	private static LineToTestsMapping convertToLineBasedRegions(PairList<OffsetBasedRegion, ListMap<String, String>> coverage,
			TokenElementInfo elementInfo) {
		LineToTestsMapping result = new LineToTestsMapping();
		// The pairing below relies on the converted list keeping the order of the offset regions,
		// so line region i belongs to coverage entry i.
		List<LineBasedRegion> lineBasedRegions = LineOffsetUtils.convertToLineRegions(coverage.extractFirstList(),
				elementInfo.getText());

		for (int i = 0; i < lineBasedRegions.size(); ++i) {
			// Only the start line is kept as the key. If two regions start on the same line, the
			// later one replaces the earlier one's tests.
			result.put(lineBasedRegions.get(i).getStart(), coverage.getSecond(i));
		}

		return result;
	}

	/**
	 * Adjusts the given coverage according to the given adjuster.
	 */
	private static LineToTestsMapping adjustCoverageInfo(LineToTestsMapping coverageInfo, LocationAdjuster adjuster,
			ILogger logger) {
		// A null mapping passes through as null. In this class the caller never passes null.
		if (coverageInfo == null) {
			return null;
		}

		LineToTestsMapping adjustedCoverageInfo = new LineToTestsMapping();
		for (Map.Entry<Integer, ListMap<String, String>> pair : coverageInfo.entrySet()) {
			// Only the start of the adjusted region is used. Two source lines that map to the same
			// pretty-printed line collapse into one key, and the last one processed wins.
			SimpleRegion start = adjuster.adjustLine(pair.getKey(), logger);
			adjustedCoverageInfo.put(start.getStart(), pair.getValue());
		}
		return adjustedCoverageInfo;
	}

	/** Loads the test coverage data for the given element. */
	private PairList<OffsetBasedRegion, ListMap<String, String>> loadCoverageData(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {

		TestsToMethodsMapIndex coverageIndex = openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);

		// Every partition known to the coverage index is queried, so results are not narrowed to
		// any one test partition.
		Set<String> partitions = new HashSet<>(coverageIndex.getPartitions());

		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		// Only methods registered under exactly this path are looked up, which fits the ban on
		// recursive queries.
		List<AssociatedMethodInfo> methods = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath));

		// Regions come back grouped per covered method together with their tests per partition,
		// and the result may be null.
		return coverageIndex.getAllCoveringTestsForMethodsGrouped(partitions, methods);
	}

	/** Bean class. */
	static class LineToTestsMapping extends HashMap<Integer, ListMap<String, String>> {
		private static final long serialVersionUID = 1L;
	}
}
