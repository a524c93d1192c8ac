/*
 * Writes a CSV with one row per method under the path prefix, giving its uniform path, method
 * name, region and state. processTestGapQuery reads the query, builds the method infos at the end
 * commit through createTestGapInfosHandlingIssueId and stores them with the baseline and mode in
 * fields. The writer callback then sorts the infos and derives each state with getNodeState
 * against the baseline timestamp. Execution-only mode changes only the file name and the title of
 * the last column, not the row layout.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfoBase;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.util.Comparator;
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
import org.supercsv.io.CsvListWriter;

/**
 * Service returning a CSV of the Test Gaps of a project.
 */
@ASolmeRioService(id = TestGapCsvDownloadService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns Test Gap or Method Execution information in a CSV file. If " +
		"the test info index is not present an error string is returned. For each method under the given uniform " +
		"path it is given in the CSV whether it was tested after its last change within the reference time " +
		"frame. If the execution only mode is activated information whether a method got tested within the " +
		"specified time range at all is given.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a CSV file with Test" +
		" Gap or Method Execution information.")
public class TestGapCsvDownloadService extends TestGapServiceBase {

	/** Name of the service */
	public static final String SERVICE_NAME = "tga-csv";

	/**
	 * The two state headers are alternatives: only one is written, chosen by executionOnly.
	 */
	private static final String CSV_HEADER_TEST_STATE = "Test State";

	private static final String CSV_HEADER_EXECUTION_STATE = "Execution State";

	private static final String CSV_HEADER_METHOD_NAME = "Method Name";

	private static final String CSV_HEADER_METHOD_REGION = "Method Region";

	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";

	/**
	 * Kept in fields because writeTestGapCsv runs later as the CSV callback and receives only the
	 * writer.
	 */
	private CommitDescriptor baselineCommit;

	private boolean executionOnly;

	private List<ExecutedMethodIndex> crossAnnotationIndexes;

	private List<TestGapInfo> testGapInfos;

	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
        String pathPrefix = getPathPrefix(query);
		executionOnly = isExecutionOnlyQuery(query);
		baselineCommit = getBaselineCommit(query);
		CommitDescriptor endCommit = getEndCommit(query);

		List<String> partitions = getPartitions(query);
		crossAnnotationIndexes = getCrossAnnotationIndexes(query);
		// Infos are read at the end commit's branch and timestamp, while the baseline timestamp
		// later decides each one's state.
		testGapInfos = createTestGapInfosHandlingIssueId(partitions, pathPrefix,
				baselineCommit.getTimestamp(),
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));

		// The base file name is "execution" in execution-only mode and "testgaps" otherwise.
		String filename = "testgaps";
		if (executionOnly) {
			filename = "execution";
		}

		return CsvServiceUtils.createCsvHttpResult(filename, csvListWriter -> writeTestGapCsv(csvListWriter));
	}

	private void writeTestGapCsv(CsvListWriter csvListWriter) throws IOException, StorageException {
		if (executionOnly) {
			csvListWriter
					.writeHeader(new String[]{CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION,
							CSV_HEADER_EXECUTION_STATE});
		} else {
			csvListWriter
					.writeHeader(new String[]{CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION,
							CSV_HEADER_TEST_STATE});
		}
		// Sorts the stored list in place by uniform path, then by method name, so rows for the
		// same file appear together in name order.
		testGapInfos.sort(Comparator.comparing(MethodInfoBase::getUniformPath)
				.thenComparing(Comparator.comparing(mI -> mI.getMethodInfo().getMethodName())));
		for (TestGapInfo entry : testGapInfos) {
			// Every method is written, including ones whose state is UNCHANGED.
			ETestGapState nodeState = getNodeState(entry, baselineCommit.getTimestamp(), executionOnly, crossAnnotationIndexes);
			csvListWriter.write(new String[]{
					entry.getUniformPath(), entry.getMethodInfo().getMethodName(),
					entry.getAssociatedRegion().toString(),
					nodeState.getShortDescription()
			});
		}
	}
}
