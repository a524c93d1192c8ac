package com.melnevo.service.testimpact;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Returns all tests that may be impacted by a commit range between two commits. */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scopes = ESolmeRioServiceScope.PROJECT, id = TestImpactService.SERVICE_NAME)
@ASolmeRioServiceDoc(description = "Returns the files affected by the commits to a given issue.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description = "List of external test ids which are impacted by the changes.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.") })
public class TestImpactService extends AnalysisAwareQueryBasedCachingService {

	/** The service name */
	public static final String SERVICE_NAME = "test-impact";

	/** Delay between the last update and the evaluation point in time in milliseconds. */
	private static final int MAX_TEST_LIST_DELAY_MS = 200;

	/** The start of the test tree. */
	private String testUniformPathPrefix;

	/** The timestamp of the baseline commit. */
	protected long baselineTimestamp;

	/** The end commit. */
	protected CommitDescriptor endCommit;

	/** The test partitions for querying the indices. */
	private Set<String> partitions;

	private HistoryAccessOption historyAccessOption;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Request state is kept in fields, so these must be set before any helper runs;
		// getTestListUploadTimestamp reads endCommit.
		partitions = getPartitions(query);
		baselineTimestamp = TimeIntervalBasedServiceUtils
				.getBaselineCommit(query, this::openCommitDescriptorIndex).getTimestamp();
		endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query, this::openCommitDescriptorIndex);

		// The request target is used as the uniform path prefix when listing added or modified
		// tests.
		testUniformPathPrefix = query.getTarget();

		// Find out last time any of the partitions was uploaded
		long testDetailsUploadTimestamp = getTestListUploadTimestamp(partitions);
		// A null body, not an empty list, signals that some partition has no test upload after the
		// end commit yet.
		if (testDetailsUploadTimestamp == -1) {
			return serializeObjectToHttp(null, query);
		}

		// All later index reads use the latest upload time, so methods, coverage and test details
		// come from one consistent point in history.
		historyAccessOption = HistoryAccessOption.readTimestamp(endCommit.getBranchName(), testDetailsUploadTimestamp);

		List<AssociatedMethodInfo> methodsToTest = getAddedOrModifiedMethods();

		// Tests covering any method changed after the baseline.
		List<PartitionAndPath> impactedTests = getImpactedTestsForMethods(methodsToTest);

		Set<TestDetails> testDetails = retrieveTestDetailsFor(impactedTests);

		// Tests whose own details changed are added even if they cover no changed method; the set
		// removes duplicates.
		testDetails.addAll(getAddedOrModifiedTests());

		// The order of external ids follows the HashSet and is not defined.
		List<String> externalIds = CollectionUtils.map(testDetails, test -> test.externalId);
		return serializeObjectToHttp(externalIds, query);
	}

	/** Get partition names. */
	private static Set<String> getPartitions(HttpQuery query) throws BadRequestException {
		// Repeated partition parameters collapse to one entry; none at all is a bad request.
		List<String> partitions = query.getMultiParameterAsStringList("partitions");
		if (partitions.isEmpty()) {
			throw new BadRequestException("At least one partition expected!");
		}
		return new HashSet<>(partitions);
	}

	/**
	 * Find out last update to test lists for given partitions
	 *
	 * @return -1 if any of the partitions was not updated.
	 */
	private long getTestListUploadTimestamp(Set<String> partitions) throws StorageException {
		long latestRelevantCommitTimestamp = -1;

		// We read up to MAX_TEST_LIST_DELAY_MS after the end commit timestamp.
		ExternalResultsPartitionLastUpdateIndex index = openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
						endCommit.getTimestamp() + MAX_TEST_LIST_DELAY_MS));
		// This index is read at end commit time plus 200 ms, so uploads stored up to 200 ms after
		// the commit are visible.
		Map<String, Long> partitionToLastUpdateMap = index.getPartitionToLastUpdateMap();
		for (String partition : partitions) {
			Long commitTimestamp = partitionToLastUpdateMap.get(partition);

			// Equal to the end commit time counts as stale. Example: end commit at 1000 ms, so an
			// upload at 1150 counts and one at 1000 does not.
			if (commitTimestamp == null || commitTimestamp <= endCommit.getTimestamp()) {
				// If we don't have an update after the end commit,
				// the test list is not up to date.
				return -1L;
			}

			// The latest upload across all partitions, so the later reads see every partition's
			// data.
			latestRelevantCommitTimestamp = Math.max(commitTimestamp, latestRelevantCommitTimestamp);
		}

		return latestRelevantCommitTimestamp;
	}

	/**
	 * Retrieve all methods which have been added or modified after the baseline.
	 */
	private List<AssociatedMethodInfo> getAddedOrModifiedMethods() throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);

		// Filter all methods that were newly-added or changed
		List<AssociatedMethodInfo> allMethodInfos = methodInfoIndex.getMethodInfosForPathPrefix("");
		// Strictly after the baseline; a method changed exactly at the baseline is not included.
		return CollectionUtils.filter(allMethodInfos, method -> baselineTimestamp < method.getLastChangedTimestamp());
	}

	/** Returns all tests that have been added or modified after baseline. */
	private List<TestDetails> getAddedOrModifiedTests() throws StorageException {
		TestDetailsIndex testDetailsIndex = openProjectIndex(TestDetailsIndex.class, historyAccessOption);
		List<TestDetails> allTestDetails = testDetailsIndex.getAllTestDetails(partitions, testUniformPathPrefix);
		// The same 200 ms margin applies after the baseline. Example: baseline 5000 ms means only
		// tests changed after 5200 ms are kept.
		return CollectionUtils.filter(allTestDetails,
				testDetails -> testDetails.lastChangedTimestamp > baselineTimestamp + MAX_TEST_LIST_DELAY_MS);
	}

	/** Returns all tests that execute at least one of the given methods. */
	private List<PartitionAndPath> getImpactedTestsForMethods(List<AssociatedMethodInfo> methodInfos)
			throws StorageException {
		TestsToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(TestsToMethodsMapIndex.class,
				historyAccessOption);
		return testsToMethodsMapIndex.getAllCoveringTestsForMethodsMerged(partitions, methodInfos);
	}

	/** Retrieve test details from uniform paths. */
	private Set<TestDetails> retrieveTestDetailsFor(List<PartitionAndPath> testUniformPaths) throws StorageException {
		TestDetailsIndex testDetailsIndex = openProjectIndex(TestDetailsIndex.class, historyAccessOption);
		// A mutable set is returned so process can add further tests to it.
		return new HashSet<>(testDetailsIndex.getTestDetails(testUniformPaths));
	}

}
