/*
 * Computes one ratio for the project. The methods under the path prefix, read at the end commit,
 * pass through the ABAP BW aggregator; each resulting entry's state is taken against the baseline
 * timestamp, and the per-state counts go to calculateRatio together with the execution-only flag.
 * The result is serialized as a single double.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.testgap.abap.AbapBwTestGapInfoAggregator;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Service returning percentage of the Test Gaps of a project.
 */
@ASolmeRioService(id = TestGapPercentageService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns the Test Gap percentage or execution percentage for the " +
		"specified project or an error string if one of the referenced projects is not accessible for the requester." +
		" Test Gap analysis investigates for each method in the project, whether it was tested after its last change" +
		" within the reference time frame. If the execution only mode is activated, it investigates whether a method " +
		"got executed within the specified time range at all. The query target must be a uniform path or empty. " +
		"Only the methods under that path will be considered.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(Double|String)", description = "Returns the Test " +
		"Gap percentage or execution percentage. Returns an error String if one of the referenced projects is not " +
		"accessible for the requester.")
public class TestGapPercentageService extends TestGapServiceBase {

	/** Name of the service */
	public static final String SERVICE_NAME = "tga-percentage";

	@Override
	protected HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
        String pathPrefix = getPathPrefix(query);
		boolean executionOnly = isExecutionOnlyQuery(query);
		CommitDescriptor baselineCommit = getBaselineCommit(query);
		CommitDescriptor endCommit = getEndCommit(query);
		List<String> partitions = getPartitions(query);
		List<ExecutedMethodIndex> crossAnnotationIndexes = getCrossAnnotationIndexes(query);

		// Unlike the CSV service, this uses createRelevantTestGapInfos with no baseline timestamp;
		// the baseline enters only through the state computation.
		List<TestGapInfo> testGapInfos = createRelevantTestGapInfos(partitions, pathPrefix,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));
		// Aggregation runs before counting, so the counts are taken over the aggregated list
		// rather than the raw method infos.
		testGapInfos = AbapBwTestGapInfoAggregator.INSTANCE.aggregateAbapBwEntities(testGapInfos);

		// The mode is passed to calculateRatio as well as to the state computation.
		double ratio = calculateRatio(executionOnly, countTestGapStates(testGapInfos,
				baselineCommit.getTimestamp(), executionOnly, crossAnnotationIndexes));
		return serializeObjectToHttp(ratio, query);
	}

	/**
	 * Each info adds exactly one to the counter of its state; three infos with states A, A and B
	 * give A=2 and B=1, and an empty list gives an empty counter.
	 */
	private static CounterSet<ETestGapState> countTestGapStates(List<TestGapInfo> testGapInfos, long referenceTimestamp,
									boolean executionOnly, List<ExecutedMethodIndex> executionIndexes)
			throws StorageException {
		CounterSet<ETestGapState> stateCounter = new CounterSet<>();
		for (TestGapInfo info : testGapInfos) {
			// Uses the three-argument getNodeState, without a last-commit timestamp or storage
			// system.
			stateCounter.inc(info.getNodeState(referenceTimestamp, executionOnly, executionIndexes));
		}
		return stateCounter;
	}
}
