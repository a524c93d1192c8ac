/*
 * Writes a CSV that lists, per requested issue, the methods changed in that issue with their test
 * state, followed by a section under the "[no-issue]" key. processTestGapQuery fills the instance
 * fields and a method-to-issue mapping collection, then passes writeCsv as the callback of the CSV
 * result; writeCsv and the methods it calls read those fields, so they must be set before the
 * writer runs. For each issue the baseline is one less than its earliest commit timestamp, states
 * come from TestGapInfo.getNodeState, and UNCHANGED methods are left out.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.supercsv.io.CsvListWriter;

/**
 * A service that returns methods and their test state in the context of issue ids in a csv file.
 */
@ASolmeRioService(id = MethodIssueService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns methods and their test state relative to the given " +
		"issues in a CSV file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a CSV file with " +
		"methods and their test state relative to the given issues.")
@ASolmeRioServiceParameterDoc(description = "The IDs of the issues for which to retrieve information.",
		name = MethodIssueService.ISSUES_PARAMETER, required = true)
public class MethodIssueService extends TestGapServiceBase {

	/** Name of the parameter holding the issue ids. */
	public static final String ISSUES_PARAMETER = "issues";

	/** Name of the service */
	public static final String SERVICE_NAME = "tga-method-issue.csv";

	/* Melnevo Link */
	private String baseUrl;

	/**
	 * Baseline from the query; used only for the "[no-issue]" section, since each issue gets its
	 * own baseline from its commits.
	 */
	private CommitDescriptor queryBaselineCommit;

	/**
	 * Also supplies the t parameter of every generated link.
	 */
	private CommitDescriptor endCommit;
	/**
	 * Chooses architecture.html instead of code.html for links.
	 */
	private boolean isArchitecturePath;

	private boolean executionOnly;

	private List<ExecutedMethodIndex> crossAnnotationIndexes;

	private List<String> partitions;

	private List<String> issues;

	/**
	 * Shared by the container and method-issue indexes and by createTestGapInfosForMethods, so
	 * these reads all see the state at the end commit.
	 */
	private HistoryAccessOption readAccessAtEndCommit;

	@Override
	protected HttpResult processTestGapQuery(HttpQuery query)
			throws ServiceException, StorageException, InternalServiceException {
		// May be null; createLink then builds the link without a base.
		baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());
		executionOnly = isExecutionOnlyQuery(query);
		// A missing issues parameter becomes an empty list, so the CSV then holds only the
		// "[no-issue]" section.
		issues = CollectionUtils.emptyIfNull(query.getStringListParameter(ISSUES_PARAMETER));
		queryBaselineCommit = getBaselineCommit(query);
		endCommit = getEndCommit(query);
		readAccessAtEndCommit = HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp());
		String pathPrefix = getPathPrefix(query);
		isArchitecturePath = ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix);

		partitions = getPartitions(query);
		crossAnnotationIndexes = getCrossAnnotationIndexes(query);
		ContainerIndex containerIndex = openIndexInProject("dir", ContainerIndex.class, readAccessAtEndCommit);
		MethodIssueIndex methodIssueIndex = openIndexInProject("tga-method-issue", MethodIssueIndex.class, readAccessAtEndCommit);

		// A copy is extended with "[no-issue]" so the mapping collection can answer for it while
		// the issues field keeps only the requested ids; otherwise writeCsv would look up commits
		// for "[no-issue]" as if it were an issue.
		List<String> issuesForMapping = new ArrayList<>(issues);
		issuesForMapping.add("[no-issue]");
		methodIssueCollection = new MethodIssueMappingCollection(pathPrefix, issuesForMapping, containerIndex,
				methodIssueIndex, getLogger());

		return CsvServiceUtils.createCsvHttpResult("method-issues", csvListWriter -> writeCsv(csvListWriter));
	}

	private void writeCsv(CsvListWriter csvListWriter) throws IOException, StorageException {
		// Seven columns; both row shapes written below follow this order.
		csvListWriter.writeHeader(new String[]{"Issue Id", "Path", "Offset", "Method name",
				"Last Change", "Test State", "Link"});
		RepositoryCommitIssueMappingIndex issueCommitIndex = openIndexInProject("repository-commit-by-issue",
				RepositoryCommitIssueMappingIndex.class, null);

		for (String issue : issues) {
			List<CommitDescriptor> commitsForIssue = issueCommitIndex.getCommitsForIssue(issue);
			// An issue with no known commits gets one placeholder row: [none] in the text columns,
			// 0 as last change and an empty link.
			if (commitsForIssue.isEmpty()) {
				csvListWriter.write(new Object[]{issue, "[none]", "[none]", "[none]",
						0, "[none]", ""});
				continue;
			}
			// The list is non-empty here, so getAsLong cannot fail; commits at 1000 and 1500 give
			// a baseline of 999, which places the issue's earliest commit after the baseline.
			long baselineTimestamp = commitsForIssue.stream().mapToLong(CommitDescriptor::getTimestamp).min()
					.getAsLong() - 1;
			writeEntriesForMethods(csvListWriter, issue, baselineTimestamp,
					methodIssueCollection.getMethodsChangedInIssue(issue, baselineTimestamp));
		}
		// Written after all issues, so the no-issue rows end the file.
		writeEntriesWithoutIssueId(csvListWriter);
	}

	private void writeEntriesWithoutIssueId(CsvListWriter csvListWriter) throws StorageException, IOException {
		long baselineTimestamp = queryBaselineCommit.getTimestamp() - 1;
		List<String> methodIds = methodIssueCollection.getMethodsChangedInIssue("[no-issue]", baselineTimestamp);
		writeEntriesForMethods(csvListWriter, "[no-issue]", baselineTimestamp, methodIds);
	}

	private void writeEntriesForMethods(CsvListWriter csvListWriter, String issue, long baselineTimestamp,
					List<String> methodIds)
			throws StorageException, IOException {
		List<TestGapInfo> testGapInfos =
				createTestGapInfosForMethods(partitions, readAccessAtEndCommit, methodIds);
		for (TestGapInfo testGapInfo : testGapInfos) {
			long lastCommitToIssue = methodIssueCollection.getLastCommitToIssue(testGapInfo, issue, baselineTimestamp);
			// -1 means no change was found for the method in this issue; after the error is logged
			// the method is still evaluated with -1.
			if (lastCommitToIssue == -1) {
				getLogger().error("Method " + testGapInfo + " was reported to be changed in issue " + issue
						+ " but no such change could be found.");
			}

			ETestGapState nodeState =
					testGapInfo.getNodeState(baselineTimestamp, executionOnly,
							crossAnnotationIndexes, lastCommitToIssue, getProjectStorageSystem());

			// Methods whose state is UNCHANGED are not written.
			if (nodeState != ETestGapState.UNCHANGED) {
				writeCsvEntry(csvListWriter, issue, testGapInfo, nodeState, lastCommitToIssue);
			}
		}
	}

	private void writeCsvEntry(CsvListWriter csvListWriter, String issueId, TestGapInfo associatedInfo,
							   ETestGapState nodeState,
							   long lastChangedTimestamp) throws IOException, UnsupportedEncodingException {
		csvListWriter.write(
				new Object[] { issueId, associatedInfo.getUniformPath(),
						associatedInfo.getAssociatedRegion(),
						associatedInfo.getMethodInfo().getMethodName(), lastChangedTimestamp, nodeState.getShortDescription(),
						createLink(associatedInfo.getUniformPath(), associatedInfo.getAssociatedRegion()) });
	}
	
	private String createLink(String uniformPath, OffsetBasedRegion associatedRegion) throws UnsupportedEncodingException {
		String melnevoLink = "";
		if (baseUrl != null) {
			melnevoLink = baseUrl;
		}
		String perspectiveLink = "code.html";
		if (isArchitecturePath) {
			perspectiveLink = "architecture.html";
		}
		// The path is encoded with URLEncoder, so "src/a b.java" becomes "src%2Fa+b.java"; offset
		// is the region start and t the end commit in service-call format, and baseUrl is
		// prepended with no separator added.
		return melnevoLink + perspectiveLink + "#/" + getServiceInfo().getProjectName() + "/" +
				URLEncoder.encode(uniformPath, "UTF-8") + "?offset=" + associatedRegion.getStart() + "&t=" + endCommit.toServiceCallFormat();
	}
}
